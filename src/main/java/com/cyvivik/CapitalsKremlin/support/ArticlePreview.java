/*
 * Builds one story row for a news list: headline, source byline, age, related-story count, teaser
 * and an optional thumbnail, all scaled by the user's font multiplier. The static init must run
 * before makePreview, which inflates the row from mContext and fills it through load. Each
 * constructor installs a Selectable. On click it finds the view's story id in the static weak map
 * and opens ReaderActivity with that id, the source activity id and, for a section row, the
 * section's name and url.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.NNActivity;
import com.cyvivik.CapitalsKremlin.R;
import com.cyvivik.CapitalsKremlin.ReaderActivity;

import java.util.Date;
import java.util.WeakHashMap;

public class ArticlePreview extends LinearLayout {
    private static Settings     mSettings;
    private static NewsData     mNewsData;
    private static Context      mContext;
    /**
     * Maps each loaded preview view to its story id, for the click handler. Views are held
     * weakly, so a finished list's previews can go.
     */
    private static WeakHashMap<View, Long> mStoryMap = new WeakHashMap<View, Long>();
    /**
     * Set by makePreview before load runs. It chooses terse mode and whether the click passes
     * section data. null means the row belongs to no section.
     */
    private String              mSection = null;
    /**
     * Passed to ReaderActivity as SOURCE_ID_EXTRA, so the reader knows which screen opened it.
     */
    private int                 mSrcActivity = 0;

    public static void init(Context context) {
        mContext = context;
        mSettings = Settings.instance();
        mNewsData = NewsData.instance();
    }

    public static ArticlePreview makePreview(PreviewData previewData, String section, ViewGroup parent, int srcActivity) {
        final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the caller must add the row to parent. The layout's root has
        // to be an ArticlePreview for the cast to succeed.
        final ArticlePreview articlePreview = (ArticlePreview)inflater.inflate(R.layout.article_preview, parent, false);
        articlePreview.mSection = section;
        articlePreview.load(previewData, srcActivity);

        return articlePreview;
    }

    public ArticlePreview(Context context) {
        super(context);

        internalInit();
    }

    public ArticlePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public int getSrcActivity() {
        return mSrcActivity;
    }

    private void internalInit() {
        // The Selectable gets this view and is not kept here. Its clickView looks up the clicked
        // view in mStoryMap, so load must have registered the row first.
        new Selectable(this) {
            @Override
            public void clickView(View v) {
                final Long sid = mStoryMap.get(v);
                if (sid == null) {
                    Log.e("PreviewListController.clickView", "NO STORY ID for article preview");
                } else {
                    final long storyID = sid;
                    final Intent readerActivity = new Intent(NNActivity.getLastSelected(), ReaderActivity.class);
                    readerActivity.putExtra(ReaderActivity.STORY_ID_EXTRA, storyID);
                    readerActivity.putExtra(ReaderActivity.SOURCE_ID_EXTRA, mSrcActivity);
                    if (mSection != null) {
                        // Requires NewsData to hold previews for this section at click time.
                        readerActivity.putExtra("url", mNewsData.getSectionPreviews(mSection).url);
                        readerActivity.putExtra("section", mSection);
                    }
                    NNActivity.getLastSelected().startActivity(readerActivity);                        
                }
            }
        };
    }

    /**
     * Integer division rounds down. 150,000 ms gives "2" minutes, and 90,000,000 ms (25 h) gives
     * "1" day. A null date gives "". A date in the future makes delta negative and falls into the
     * seconds branch.
     */
    private String getTimeAgo(Date date) {
        String timeAgo = "";
        if (date == null) {
            return timeAgo;
        }

        final long delta = System.currentTimeMillis() - date.getTime();

        if (delta < 60*1000) {
            timeAgo = (delta/1000) + " " + getResources().getString(R.string.time_seconds_ago);
        } else if (delta < 60*60*1000) {
            timeAgo = (delta/60000) + " " + getResources().getString(R.string.time_minutes_ago);
        } else if (delta < 24*60*60*1000) {
            timeAgo = (delta/3600000) + " " + getResources().getString(R.string.time_hours_ago);
        } else {
            timeAgo = (delta/(24*3600000)) + " " + getResources().getString(R.string.time_days_ago);
        }

        return timeAgo;
    }

    private void load(PreviewData previewData, int srcActivity) {
        mSrcActivity = srcActivity;
        // Registers this row for the click handler. The map key is the view itself, so a second
        // load replaces the id.
        mStoryMap.put(this, Long.valueOf(previewData.storyID));
        final float fontSizeMultiplier = mSettings.getFontMultiplier();
        final boolean terse = (mSection == null) ? false : mSettings.isTerseSection(mSection);

        final TextView articleText = (TextView)findViewById(R.id.article_headline);
        if (! terse) {
            articleText.setVisibility(View.VISIBLE);
            articleText.setText(previewData.headline);
            // getTextSize is in pixels, so the layout's size is scaled by the multiplier. For
            // example, 16 px at 1.25 becomes 20 px. Each load call scales again from the current
            // size.
            articleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleText.getTextSize()*fontSizeMultiplier);
        } else {
            articleText.setVisibility(View.GONE);
        }

        final TextView articleSrc = (TextView)findViewById(R.id.article_src);
        if (mSettings.showBylineSource()) {
            articleSrc.setText(previewData.source + " - ");
            articleSrc.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleSrc.getTextSize()*fontSizeMultiplier);
        } else {
            articleSrc.setText("");
        }

        final TextView articleTime = (TextView)findViewById(R.id.article_time);
        articleTime.setText(getTimeAgo(previewData.time));
        articleTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleTime.getTextSize()*fontSizeMultiplier);


        final TextView articleMore = (TextView)findViewById(R.id.article_more);
        String moreString = "";
        if (previewData.relatedCount > 0) {
            moreString = " (" + previewData.relatedCount + " " + getResources().getString(R.string.label_more) + ")";
        }
        articleMore.setText(moreString);
        articleMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleMore.getTextSize()*fontSizeMultiplier);

        final TextView articleTeaser = (TextView)findViewById(R.id.article_teaser);
        final String teaser = previewData.teaser;
        articleTeaser.setText(teaser);
        articleTeaser.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleTeaser.getTextSize()*fontSizeMultiplier);
        // Larger text shows fewer teaser lines. A multiplier above 1.2 gives 1 line, below 0.9
        // gives 3, and anything else, such as 1.0, gives 2.
        if (fontSizeMultiplier > 1.2) {
            articleTeaser.setMaxLines(1);
        } else if (fontSizeMultiplier < 0.9) {
            articleTeaser.setMaxLines(3);
        } else {
            articleTeaser.setMaxLines(2);
        }

        // An imageID of -1 means there is no image. The thumbnail is also skipped when thumbnails
        // are turned off. The last argument is true only for a non-empty movieUrl.
        if (previewData.imageID != -1L && mSettings.getThumbnails()) {
            final ImageView img = (ImageView)findViewById(R.id.article_thumbnail);
            mNewsData.loadImage(previewData.imageID, true, img, previewData.movieUrl != null && previewData.movieUrl.length() > 0);
        }

        final String headlineFont = mContext.getString(R.string.headline_font);
        // An empty resource keeps the layout's typeface. Otherwise the font is loaded from
        // assets/fonts/, and a new Typeface is created on each load.
        if (headlineFont.length() > 0) {
            final Typeface face = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + headlineFont);
            articleText.setTypeface(face); 
        } 
    }
}
