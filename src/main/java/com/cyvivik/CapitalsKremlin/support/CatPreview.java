/*
 * Builds a tappable preview tile for one news section: load fills a headline, a teaser and a
 * thumbnail from a SectionData, and a tap opens either the reader or a category screen. The static
 * init must run before any tile is loaded or tapped, because every instance shares the context,
 * settings and news data through static fields. A section with its own URL shows its description
 * and the last-modified time. A section without one shows text and an image from its first article
 * preview.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.CategoryActivity;
import com.cyvivik.CapitalsKremlin.NNActivity;
import com.cyvivik.CapitalsKremlin.R;
import com.cyvivik.CapitalsKremlin.ReaderActivity;

import java.util.Date;

public class CatPreview extends LinearLayout {
	private final static int HEADER_TEXT_SIZE = 18;
	private final static int TEASER_TEXT_SIZE = 12;

	private static Context mContext;
	private static Settings mSettings;
	private static NewsData mNewsData;
	
	/**
	 * Set by load and read by the tap handler, so a tile must be loaded before it can be tapped.
	 */
	private SectionData mSectionData;
	
	public CatPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		internalInit();
	}
	
	public CatPreview(Context context) {
		super(context);
		internalInit();
	}
	
	public static void init(Context context ) {
		mContext = context;
		mSettings = Settings.instance();
		mNewsData = NewsData.instance();
	}
	
	public void load(SectionData data) {
		mSectionData = data;
		
		TextView headline = (TextView)findViewById(R.id.article_headline );
		TextView teaser = (TextView)findViewById( R.id.article_teaser ); 
		ImageView thumbnail = (ImageView)findViewById( R.id.article_thumbnail );
		
		headline.setText(data.section);
		
		// Gravity comes from a string resource: "left" or "right" pick that side, and any other
		// value centres the headline.
		String headerGravity = getResources().getString(R.string.cat_header_gravity);
		if (headerGravity.equals("left")) {
			headline.setGravity(Gravity.LEFT);
		} else if (headerGravity.equals("right")) {
			headline.setGravity(Gravity.RIGHT);
		} else {
			headline.setGravity(Gravity.CENTER);
		}
		
		// The section thumbnail is loaded first; in the preview branch a preview image may later
		// be loaded into the same view.
		mNewsData.loadImage(data.thumbnail, thumbnail);
		
		// Without a section URL the tile describes its first article preview, so articlePreviews
		// must hold at least one entry here.
		if( data.url == null ) {	
			
			PreviewData preview = data.articlePreviews.get(0);
			// In sections marked as having no timestamp, both the age and its trailing dash are
			// dropped.
			String timeAgo = mSettings.isNoTimestampSection(data.section) ? "" : getTimeAgo(preview.time) + " - ";


			String teaserText="";
			if(mSettings.showBylineSource())
				teaserText+=preview.source+" - ";
			
			// With the byline shown, the text reads source, then age, then teaser, each joined by
			// " - ".
			teaserText+= timeAgo + preview.teaser;
			teaser.setText(teaserText);
			
			// An imageID of -1 skips the preview image; the last argument tells whether a
			// non-empty movie URL exists.
			if( preview.imageID != -1 && mSettings.getThumbnails() )
				mNewsData.loadImage(preview.imageID, true, thumbnail, ( preview.movieUrl != null && preview.movieUrl.length() > 0) );
			
		} else {
			String timeAgo = mSettings.isNoTimestampSection(data.section) ? "" : getTimeAgo(Settings.instance().getLastModified()) + " - ";
			teaser.setText(timeAgo + data.desc);		
		}
		
		float fSM = mSettings.getFontMultiplier();
		// Sizes are in pixels: multiplier times base size times density, so 1.0 and 2.0 give a 36
		// px headline and a 24 px teaser.
		headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSM * HEADER_TEXT_SIZE  * mSettings.getDensity());
		teaser.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSM * TEASER_TEXT_SIZE  * mSettings.getDensity());
		String headlineFont = mContext.getString( R.string.headline_font );
		// An empty font name keeps the default typeface; otherwise the file is read from the
		// assets fonts folder.
		if(headlineFont.length() > 0) {
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + headlineFont);
			headline.setTypeface(tf);
		}
		// The combined scale picks the teaser line limit: 1.0 x 1.5 = 1.5 is above 1.2 and gives 2
		// lines, 0.75 gives 4, and 1.0 to 1.2 leaves the layout's limit.
		fSM *= mSettings.getDensity();
		if(fSM > 1.2) {
			teaser.setMaxLines(2);
		} else if (fSM < 1.0) {
			teaser.setMaxLines(4);					
		}
	}
	
	/**
	 * Attaches the tap handler through Selectable: a section URL opens the reader on that URL, a
	 * one-story section opens the reader on its first preview's story, and any other section opens
	 * the category screen.
	 */
	private void internalInit() {
		new Selectable(this) {
			@Override
			public void clickView(View v) {
				if( mSectionData.url != null ) {
					Intent intent = new Intent( NNActivity.getLastSelected(), ReaderActivity.class);
					intent.putExtra("url", mSectionData.url);
					intent.putExtra("section", mSectionData.section);
					intent.putExtra(ReaderActivity.SOURCE_ID_EXTRA, ReaderActivity.SOURCE_ID_CAT);
					NNActivity.getLastSelected().startActivity(intent);
				} else {
					if(mSettings.isOneStorySection(mSectionData.section)) {
						Intent intent = new Intent( NNActivity.getLastSelected(), ReaderActivity.class);
						intent.putExtra(ReaderActivity.STORY_ID_EXTRA, mSectionData.articlePreviews.get(0).storyID);
						// The story ID comes from this tile's first preview, while the URL is
						// looked up again in the shared news data for the section.
						intent.putExtra("url", mNewsData.getSectionPreviews(mSectionData.section).url);
						intent.putExtra("section", mSectionData.section);
						intent.putExtra(ReaderActivity.SOURCE_ID_EXTRA, ReaderActivity.SOURCE_ID_CAT);
						NNActivity.getLastSelected().startActivity(intent);
					}
					else {
						Intent i2 = new Intent(mContext, CategoryActivity.class);
						i2.putExtra(CategoryActivity.CATEGORY_KEY, mSectionData.section);
						mContext.startActivity(i2);
					}
				}
			}
		};
	}
	
	/**
	 * Picks the largest unit whose limit the age stays under and truncates by integer division:
	 * 90,000 ms is under an hour, so it gives 1 plus the minutes-ago text. A null date gives an
	 * empty string.
	 */
	private String getTimeAgo(Date d) {
		if( d==null ){
			return "";
		}
		
		Date now = new Date(System.currentTimeMillis());
		long diff = now.getTime() - d.getTime();
		String value = "";
		if( diff < 1000*60 ) {
			value = String.valueOf(diff/1000) + " " + getResources().getString(R.string.time_seconds_ago);
		} else if( diff < 1000*60*60) {
			value = String.valueOf(diff/(1000*60)) + " " + getResources().getString(R.string.time_minutes_ago);
		} else if (diff < 1000*60*60*24) {
			value = String.valueOf(diff/(1000*60*60)) + " " + getResources().getString(R.string.time_hours_ago);
		} else {
			value = String.valueOf(diff/(1000*60*60*24)) + " " + getResources().getString(R.string.time_days_ago);
		}
		
		return value;
	}

	
}
