/*
 * Shows article previews for one category, with ad views placed between them, and loads more on
 * request. onResume takes the category from the intent, shows it as the title and, when the list
 * is empty, asks NewsData for 10 previews. The handler in loadArticles then rebuilds the list from
 * NewsData's previews or offers a retry dialog. onNewIntent empties the list and copies the new
 * category into the current intent, so the next onResume reloads it. Refresh reloads as many items
 * as are shown, and see-more asks for ten more.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.AdView;
import com.cyvivik.CapitalsKremlin.support.ArticlePreview;
import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.PreviewData;
import com.cyvivik.CapitalsKremlin.support.SectionData;
import com.cyvivik.CapitalsKremlin.support.Selectable;

import java.util.Vector;

/**
 * 
 * CategoryActivity
 *
 * this activity shows the article previews of a single category,
 * with ads placed between them
 * 
 */
public class CategoryActivity extends NNActivity {

    /**
     * Intent extra naming the category to show; it is read in onResume and copied over in
     * onNewIntent.
     */
    public static String        CATEGORY_KEY = "Category";

    /**
     * Static, so the last category survives across instances; onResume keeps it when the intent
     * carries no non-empty category.
     */
    private static String mCategory = "";
    
    private NewsData mNewsData;

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);

        ArticlePreview.init(getApplicationContext());
        
        if (getResources().getString(R.string.use_header_img).equals("true")) {
        	findViewById(R.id.main_title_img).setVisibility(View.VISIBLE);
            findViewById(R.id.main_title).setVisibility(View.GONE);
        }

        Button backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CategoryActivity.this, NoticeNewsActivity.class);
                CategoryActivity.this.startActivity(i);
                finish();
            }
        });

        ImageButton refresh = (ImageButton)findViewById(R.id.refresh_button);
        refresh.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		refreshData();
        	}
        });
        
        TextView seeMore = (TextView)findViewById(R.id.see_more);
        new Selectable(seeMore) {
            @Override
            public void clickView(View v) {
            	moreArticles();
            }
        };
    }

    @Override
    public void onStart() {

        super.onStart();

        // Fetched in onStart so it is set before onResume, whose first load calls into it.
        mNewsData = NewsData.instance();
    }
    
    @Override 
    public void onResume() {
        super.onResume();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String cat = getIntent().getStringExtra(CATEGORY_KEY);
            if (cat != null && cat.length() > 0) {
                mCategory = cat;
            }
        }

        TextView catTitle = (TextView)findViewById(R.id.cat_title);
        catTitle.setText(mCategory);
        
        LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
        int count = articleList.getChildCount();
        // Only an empty list triggers a load, so returning to an already filled screen does not
        // fetch again.
        if (count == 0) {
			loadArticles(10);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        clearResults();
        String category = null;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            category = extras.getString(CATEGORY_KEY);
        }

        // getIntent() still returns the original intent here, so its extra is overwritten instead;
        // onResume then reads the new category from it.
        if (category != null && category.length() > 0) {
            getIntent().removeExtra(CATEGORY_KEY);
            getIntent().putExtra(CATEGORY_KEY, category);
        }
    }
    
    @Override
    protected void init()
    {
        super.init();
        
        if (fillBottomAdPosition()) {
        	initAd();
        }
    }

	private void refreshData() {
	    LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		int count = articleList.getChildCount();
	    // The count includes every child of the list, ad views too; an empty list falls back to
	    // 10.
	    if (count == 0) {
			count = 10;
	    }

	    loadArticles(count);
	}

	private void loadArticles(final int articleCount) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                // The synchronized block returns at once when isDead() is true, before any view is
                // touched, so a reply that arrives after the activity is gone does nothing.
                synchronized(CategoryActivity.this) {
                    if (isDead()) {
                        return;
                    }
                    super.handleMessage(msg);
                
                    if (msg.what == NoticeServer.RESULT_SUCCESS) {
                        // On success the list is rebuilt from NewsData's previews for mCategory,
                        // not from the message contents.
                        setResults(mNewsData.getSectionPreviews(mCategory));
                    }
                    else {
                        // The retry button repeats the request with the same count.
                        showConnectionAlert(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        //try again to see if network access was improved
                                        loadArticles(articleCount);
                                    }
                                });
                    }

                    // Progress stops on success and failure alike; it was started just before the
                    // request below.
                    stopProgress();
                }
            }
        };

        startProgress(getResources().getString(R.string.label_loadingmore), null);
        mNewsData.loadMorePreviews(mCategory, articleCount, handler);
	}

	private void moreArticles() {
		
	    LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		// Requests the whole list again, 10 items larger: with 10 children shown, 20 are asked
		// for.
		int numMoreToGet = articleList.getChildCount() + 10;

		loadArticles(numMoreToGet);
	}

	private void clearResults() {
        LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
        articleList.removeAllViews();

        TextView seeMore = (TextView)findViewById(R.id.see_more);
        seeMore.setVisibility(View.GONE);
	}

	private void setResults(SectionData sectionData) {
		
        TextView seeMore = (TextView)findViewById(R.id.see_more);
        // See-more is made visible here after clearResults hid it.
        seeMore.setVisibility(View.VISIBLE);

		LinearLayout  articleList = (LinearLayout)findViewById(R.id.article_list);
		articleList.removeAllViews();

        LayoutInflater inflater =
            (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup container = (ViewGroup)findViewById(R.id.category_activity_layout);
        Vector<PreviewData> previews = sectionData.articlePreviews;

        for (int i = 0; i < previews.size(); i++) {
            PreviewData preview = previews.get(i);
        	View article =
                ArticlePreview.makePreview(preview, sectionData.section,
                		container, ReaderActivity.SOURCE_ID_CAT);
        	
            // An ad goes before every fourth preview after the first, at indices 4, 8 and so on,
            // and only when fillListAdPosition() agrees; with 10 previews, that means before
            // indices 4 and 8.
            if (i != 0) {
            	if (i % 4 == 0) {
            		if (fillListAdPosition()) {
						AdView ad =
                                (AdView)inflater.inflate(
                                    R.layout.ad_view,
                                    articleList,
                                    false);
	                	articleList.addView(ad);
	                	ad.initAd(this);

                        // The preview that follows an ad shows its top separator, when its layout
                        // has one.
                        View topSeparator = article.findViewById(R.id.top_separator);

                        if (topSeparator != null) {
                            topSeparator.setVisibility(View.VISIBLE);
                        }
            		}
            	}
            }

            articleList.addView(article);
        }
    }
}
