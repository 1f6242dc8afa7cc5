/*
 * Search screen: the query goes to the shared NewsData object, which runs it and answers through a
 * Handler, and the results are shown as article previews in a list with a 'See More' link that
 * adds the next batch. The query and scroll position outlast leaving the screen: onPause stores
 * the field text as pending in NewsData and the offset in a static field. onResume then chooses
 * between a query from the intent, the pending text and the last searched text, and either
 * searches, shows the cached results again, or only restores the field. Replies that arrive after
 * isDead turns true are ignored.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.ArticlePreview;
import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.PreviewData;
import com.cyvivik.CapitalsKremlin.support.Selectable;
import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

import java.util.Vector;

//////////////////////////////////////////////////////////////////////////////////////
public class SearchActivity extends NNActivity {
	//////////////////////////////////////////////////////////////////////////////////
	public static final String SEARCH_STRING_KEY = "SearchString";

	/**
	 * Shared NewsData taken in onStart; it supplies the last query, the pending text and both
	 * result lists.
	 */
	private NewsData mNewsData;
	/**
	 * Static, so the offset outlasts this activity object; onResume restores it only when cached
	 * results are shown again.
	 */
	private static int mScrollY = 0;
	
	//////////////////////////////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// An empty section_font string keeps the default typeface; otherwise that file is loaded
		// from the fonts folder in assets.
		String sectionFont = getString(R.string.section_font);
		if (sectionFont.length() > 0) {
  		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + sectionFont);
			TextView sectionTitle = (TextView)findViewById(R.id.news_section_title);
			sectionTitle.setTypeface(face);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	public void onStart() {
		super.onStart();
		mNewsData = NewsData.instance();
		ArticlePreview.init(getApplicationContext());

		// Set up 'See More' link
		TextView seeMore = (TextView)findViewById(R.id.see_more);
		// The object is not kept; its constructor gets the link view, and clickView loads the next
		// batch of the current query.
		new Selectable(seeMore) {
			public void clickView(View v) {
				searchMore();
			}
		};

		// Set up search button
		Button searchButton = (Button)findViewById(R.id.search_button);
  	searchButton.setOnClickListener(new OnClickListener() {
  		public void onClick(View v) {
  		 	EditText searchText = (EditText)findViewById(R.id.search_text);
 		 		IBinder token = searchText.getWindowToken();
 		 		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
 		 		// Hides the soft keyboard before the search starts.
 		 		mgr.hideSoftInputFromWindow(token, 0);

  			search();
  		}
  	});
  	
  	EditText searchText = (EditText)findViewById(R.id.search_text);
  	// Starts from the last searched text; onResume may replace it.
  	searchText.setText(mNewsData.getSearchText());
	}

	//////////////////////////////////////////////////////////////////////////////////
	public void onPause() {
		// Save the scroll position and search text
		mNewsData.setPendingSearchText(((EditText)findViewById(R.id.search_text)).getText().toString());	
		ScrollView scrollView = (ScrollView)findViewById(R.id.headline_scroller);
		mScrollY = scrollView.getScrollY();
		
		super.onPause();
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	public void onResume() {
		super.onResume();
		TabMenuBar menu = (TabMenuBar)findViewById(R.id.search_menu_bar);
		menu.setChecked(TabMenuBar.Tabs.SEARCH_TAB);
		
		// See if a search string was passed in with the intent
		String initialSearchText = "";
		// A query in the intent wins over all other text. The extra is removed after reading so a
		// later resume does not run it again.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			initialSearchText = extras.getString(SEARCH_STRING_KEY);
			if (initialSearchText == null) initialSearchText = "";
		}
		getIntent().removeExtra(SEARCH_STRING_KEY);
		
		// Compare text from the newsData, the pending text and the initial text
		String oldSearchText = mNewsData.getSearchText();
		if (oldSearchText == null) oldSearchText = "";
		String currentSearchText = mNewsData.getPendingSearchText();
		// Example with last search 'tax' and no intent query: if the field held 'tax' or was empty
		// at pause, it shows 'tax'; if it held 'taxes', it shows 'taxes' and no search runs until
		// the user presses the button.
		boolean doSearch = true;
		String newSearchText;
		if (!initialSearchText.equals("")) {
			// Use the initial search text
			Log.i("SearchActivity.onResume", "newSearchText = initialSearchText");
			newSearchText = initialSearchText;
		} else if (currentSearchText.equals("")) {
			// We have no current text, use the old text
			Log.i("SearchActivity.onResume", "newSearchText = oldSearchText");
			newSearchText = oldSearchText;
		} else if (currentSearchText.equals(oldSearchText)) {
			// Nothing has changed
			Log.i("SearchActivity.onResume", "newSearchText = currentSearchText, but c == o");
			newSearchText = oldSearchText;
		} else {
			// Keep the current text without searching
			Log.i("SearchActivity.onResume", "newSearchText = currentSearchText");
			newSearchText = currentSearchText;
			doSearch = false;
		}
		
  	EditText searchText = (EditText)findViewById(R.id.search_text);
  	searchText.setText(newSearchText);
  	searchText.invalidate();
  	
		Vector<PreviewData> results = mNewsData.getSearchResults();
		// Cached results are shown with the old scroll offset only when the query equals the last
		// searched one and that search found something; an empty cache leads to a new search
		// instead.
		if (newSearchText.equals(oldSearchText) && results.size() > 0) {
			// The search is the same as the last one
			setCurrentSearchResults();
			ScrollView scrollView = (ScrollView)findViewById(R.id.headline_scroller);
			scrollView.scrollTo(0, mScrollY);
		} else {
			if (doSearch) search();
		}
	}

  /**
   * When a running instance gets a new intent, a non-empty query is copied into the intent
   * returned by getIntent, which still returns the first intent; onResume, which runs next, reads
   * it from there. An empty or missing query leaves that intent as it was.
   */
  public void onNewIntent(Intent intent) {
  	Log.i("onNewIntent", "*** processing new intent ***");
  	super.onNewIntent(intent); 
  	
		Bundle extras = intent.getExtras();
		String newText = null;
		if (extras != null) newText = extras.getString(SEARCH_STRING_KEY);
		
  	if (newText != null && newText.length() > 0) {

  		getIntent().removeExtra(SEARCH_STRING_KEY);
  		getIntent().putExtra(SEARCH_STRING_KEY, newText);
  	}
  }

	//////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void init() {
		super.init();
		
		// Set the advertisements if needed
		if (fillStandardAdPosition()) {
			// Ads are set up only when fillStandardAdPosition returns true.
			initAd();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	private void search() {
		EditText searchText = (EditText)findViewById(R.id.search_text);
		String searchString = searchText.getText().toString();
		// An empty query does nothing: no progress display, no request, and the list stays as it
		// is.
		if (searchString.length() > 0) {
  		Handler h = new Handler() {
  			public void handleMessage(Message msg) {
    			// Locks on the activity and skips all UI work, stopProgress included, once
    			// isDead() is true, so a late reply does not touch a finished screen.
    			synchronized(SearchActivity.this) {
    				if (!isDead()) {
    					super.handleMessage(msg);
		
    					// RESULT_SUCCESS means the results were received
    					if (msg.what == NoticeServer.RESULT_SUCCESS) {
    						// No hits show the empty sign and hide 'See More'; otherwise the list
    						// is rebuilt. Both cases scroll to the top.
    						if (mNewsData.getSearchResults().size() == 0) clearList();
    						else setResults(mNewsData.getSearchResults());
    						ScrollView scrollView = (ScrollView)findViewById(R.id.headline_scroller);
    						scrollView.scrollTo(0, 0);
    					} else {
    						// The alert's button runs search() again, which reads the field again,
    						// so text changed in the meantime is used.
    						showConnectionAlert(new DialogInterface.OnClickListener() {
  
    							@Override
    							public void onClick(
    																	DialogInterface arg0,
    																	int arg1) {
    								search();
    							}
    							
    						});
    					}
    					
    					stopProgress();
    				}
    			}
  			}
  		};
  		
  		startProgress(getResources().getString(R.string.label_searching), null);
  		mNewsData.search(searchString, h);
		}
	}
	
	private void searchMore() {
		// Continues the last query held by NewsData, not the text now in the field, and does
		// nothing while that query is empty.
		if (mNewsData.getSearchText().length() > 0) {
  		Handler h = new Handler() {
  			public void handleMessage(Message msg) {
    			synchronized(SearchActivity.this) {
    				if (!isDead()) {
    					super.handleMessage(msg);
		
    					if (msg.what == NoticeServer.RESULT_SUCCESS) {
    						// The new previews are added below the existing ones.
    						setMoreResults(mNewsData.getMoreSearchResults());
    					} else {
    						showConnectionAlert(new DialogInterface.OnClickListener() {
  
    							@Override
    							public void onClick(DialogInterface arg0, int arg1) {
    								// Retrying repeats the same follow-up request for the stored
    								// query.
    								searchMore();
    							}
    							
    						});
    					}
    					
    					stopProgress();
    				}
    			}
  			}
  		};
  		
  		startProgress(getResources().getString(R.string.label_searching), null);
  		mNewsData.searchMore(h);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	private void setResults(Vector<PreviewData> searchResults) {
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		// Clearing first makes this a replacement. The empty sign is hidden and 'See More' shown
		// on every call, whatever the number of results.
		articleList.removeAllViews();
		
		TextView emptySign   = (TextView)findViewById(R.id.empty_sign);
		emptySign.setVisibility(View.GONE);
		TextView moreText = (TextView)findViewById(R.id.see_more);
		moreText.setVisibility(View.VISIBLE);
		
		ViewGroup v = (ViewGroup)findViewById(R.id.search_activity_layout);
		for (PreviewData data : searchResults) {
			// Each preview is built against the root layout and given
			// ReaderActivity.SOURCE_ID_SEARCH.
			View article = ArticlePreview.makePreview(data, null, v, ReaderActivity.SOURCE_ID_SEARCH);
			articleList.addView(article);
		}
	}
	
	private void setMoreResults(Vector<PreviewData> moreResults) {
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		
		ViewGroup v = (ViewGroup)findViewById(R.id.search_activity_layout);
		for (PreviewData data : moreResults) {
			View article = ArticlePreview.makePreview(data, null, v, ReaderActivity.SOURCE_ID_SEARCH);
			articleList.addView(article);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	private void setCurrentSearchResults() {
		// Rebuilds the list from the cached results without a new request.
		setResults(mNewsData.getSearchResults());
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	private void clearList() {
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		// Empties the list and shows the empty sign in place of 'See More'.
		articleList.removeAllViews();
		
		TextView emptySign = (TextView)findViewById(R.id.empty_sign);
		emptySign.setVisibility(View.VISIBLE);
		TextView moreText = (TextView)findViewById(R.id.see_more);
		moreText.setVisibility(View.GONE);
	}
  
}
//////////////////////////////////////////////////////////////////////////////////////
