/*
 * Builds the main news screen: a scrollable list of sections, each holding article previews, plus
 * optional ads, "more" links and an updated-time label. init wires the buttons and calls loadData
 * when the settings' last-modified date differs from the one last seen, and onResume repeats that
 * check once mInit is set. loadData calls refreshData when previews are not loaded; refreshData
 * asks NewsData to load them, and its Handler calls loadData again on success. Section views are
 * posted to mHandler and recorded in mSectionMap so each "more" link can find its section name.
 * The scroll position is kept in NewsData, saved on pause and restored with a delayed post after
 * layout.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.AdView;
import com.cyvivik.CapitalsKremlin.support.ArticlePreview;
import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.PreviewData;
import com.cyvivik.CapitalsKremlin.support.SectionData;
import com.cyvivik.CapitalsKremlin.support.Selectable;
import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class NoticeNewsActivity extends NNActivity {
	
	/**
	 * Keys are the section views returned by loadSection; seeMore looks up a clicked view's parent
	 * here. loadData clears it before each rebuild.
	 */
	private HashMap<View,String> mSectionMap = new HashMap<View,String>();
	private Handler mHandler = new Handler();
	private NewsData mNewsData;
	private LinearLayout mHeadlineList;
	/**
	 * Set at construction, so the first comparison with the settings date normally triggers a
	 * load. loadData then copies the settings date here, so later checks reload only after
	 * settings change.
	 */
	private Date mLastSettingsModified = new Date();
	/**
	 * hh and aa give a 12-hour clock followed by an AM/PM marker.
	 */
	private SimpleDateFormat mUpdateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mmaa");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_news);
		// Any value other than "true" leaves the layout's default title views as they are.
		if(getResources().getString(R.string.use_header_img).equals("true")) {
			findViewById(R.id.main_title_img).setVisibility(View.VISIBLE);
			findViewById(R.id.main_title).setVisibility(View.GONE);
		}
	}
	@Override
	public void onPause() {
		saveScrollPos();
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override public void onStart() { 
		super.onStart();
	}
	
	@Override public void onResume() {
		super.onResume();
		// When the resource is "menu" this screen hands over to NewsMenuActivity. finish does not
		// return from this method, so the lines below still run in this call.
		if(getResources().getString(R.string.news_tab, "default").equals("menu")) {
			Intent i = new Intent(NoticeNewsActivity.this, NewsMenuActivity.class);
	    	startActivity(i);
	    	finish();
		}
		TabMenuBar menu = (TabMenuBar)findViewById(R.id.news_menu_bar); 
		menu.setChecked(TabMenuBar.Tabs.NEWS_TAB);
		// A settings reload on resume is considered only once mInit is set.
		if(mInit) {
			if (!mSettings.getLastModified().equals(mLastSettingsModified)) { //reloads preferences
				loadData(); 
			}
		}
	}
	
	@Override
	protected void init()  {
		super.init();
		// The bottom ad is set up only when fillBottomAdPosition returns true.
		if(fillBottomAdPosition()) {
			initAd();
		}
		mNewsData = NewsData.instance();
		ArticlePreview.init(getApplicationContext());
		mHeadlineList = (LinearLayout) findViewById(R.id.headline_list);
		ImageButton about = (ImageButton) findViewById(R.id.about_button);
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(i);
			}
		});
		ImageButton refresh = (ImageButton) findViewById(R.id.refresh_main_button);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshData();
			}
		});
		if (!mSettings.getLastModified().equals(mLastSettingsModified)) { //reloads preferences
			loadData(); 
		}
		// Next, we try to proactively forces the layout on the parent view to be positioned before trying to scroll it
		findViewById(R.id.notice_news_main).getParent().requestLayout();
		// restoreScrollPos reads mNewsData, so it must come after NewsData.instance() above.
		restoreScrollPos();
	}
	
	/**
	 * Synchronized on the activity, the same lock held by refreshData and by its preview Handler.
	 */
	synchronized private void loadData() {
		// The date is recorded first, so a resume during this load does not start a second reload
		// for the same settings.
		mLastSettingsModified = mSettings.getLastModified();
		//if sectionPreviews null then load previews
		if(!mNewsData.getSectionPreviewsLoaded())
			refreshData();
		//Populate headline list
		boolean latestStorySet = false; //track if latest story picked up from preview data yet
		// Without cached previews the list is left as it is, and only the time label and scroll
		// are refreshed below.
		if(mNewsData.getSectionPreviewsCached()) {
			startProgress(getResources().getString(R.string.label_loading), null);
			mHeadlineList.removeAllViews();
			mSectionMap.clear();
			boolean anySectionsEnabled = false;
			// Sections are walked in settings order. The first enabled section whose preview list
			// is non-empty supplies the "last story".
			final String[] sectionList = mSettings.getSections();
			for (int i = 0; i < sectionList.length; i++) {
				if(isDead()) {
					stopProgress();
					return;
				}
				if(mSettings.getSectionEnabled(sectionList[i])) {
					if(!latestStorySet) { //grab first story from top section
						try  {
							// An exception from a missing section or an empty preview list is
							// swallowed, so the next enabled section is tried.
							PreviewData p = mNewsData.getSectionPreviews(sectionList[i]).articlePreviews.get(0);
							NNApplication.setLastStory(this, p.storyID, p.headline);
							latestStorySet = true;
						} catch(Exception e)  { }
					}
					anySectionsEnabled = true;
					final int pos = i; //holds position in final var for scope
					// Each enabled section gets its own runnable after 10 ms, so sections are
					// added in loop order. Every runnable calls stopProgress.
					mHandler.postDelayed(new Runnable() { //postDelayed lets pending UI events complete first
						public void run() {
							View sectionView = loadSection(sectionList[pos]);	
							mSectionMap.put(sectionView,sectionList[pos]);
							mHeadlineList.addView(sectionView);
							stopProgress();
						}
					}, 10); //How long do we wait before the runnable itself is run
				}
			}
			// With no enabled sections no runnable is posted, so progress must be stopped here.
			if(!anySectionsEnabled)
				stopProgress();
			checkForFirstTime();
		}
		if(!isDead()) {
			View mainView = findViewById(R.id.notice_news_main);
			mainView.invalidate();
			if(!isDead()) {
				refreshUpdateTime();
				restoreScrollPos();
			}
		}
	}
	
	synchronized private void refreshData() {
		// With zero enabled sections nothing is loaded. The dialog's button opens
		// CustomizeActivity when cat_style is "list", and AddCatActivity for any other value.
		if(mSettings.getEnabledSections().length == 0) {
			showDialog(getResources().getString(R.string.no_cat_title), getResources().getString(R.string.no_cat_msg), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i;
						String style = getResources().getString(R.string.cat_style);
						if(style.equals("list")) 
							i = new Intent(NoticeNewsActivity.this, CustomizeActivity.class);
						else
							i = new Intent(NoticeNewsActivity.this, AddCatActivity.class);
						startActivity(i);
					}
				});
			
		}
		else {
		startProgress(getResources().getString(R.string.label_loading), null);
		// Clearing the stored scroll makes restoreScrollPos skip, so the refreshed list starts at
		// the top.
		clearScrollPos();
		mNewsData.loadPreviews(new Handler() {
			public void handleMessage(Message msg) {
				// Takes the same lock as loadData, so a result cannot interleave with a list
				// rebuild.
				synchronized(NoticeNewsActivity.this) {
					if(!isDead()) { //don't run code in a dead activity
						int previewsResult = msg.what;
						super.handleMessage(msg);
						// Success means previews loaded. No data retries the settings load and
						// returns early, so the progress indicator stays up. Any other code offers
						// a retry of this refresh.
						if(previewsResult == NoticeServer.RESULT_SUCCESS) {
							loadData();
						} else {
							if(previewsResult == NoticeServer.RESULT_FAILURE_NO_DATA) { //Attempt settings file refresh
								showConnectionAlert(new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Log.i("NoticeNewsActivity.refreshData->loadPreviews Handler", "**** Retrying initSettings ****");
										initSettings();
									}
								});
								return;
							}
							else {
								showConnectionAlert(new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										refreshData();
									}
								});
							}
						}
						// Reached after success and after the generic-failure alert, but not after
						// the no-data case.
						stopProgress();
					}
				}
			}
		});
		}
	}

	/**
	 * Inflates one section without attaching it; loadData adds it to mHeadlineList.
	 */
	private View loadSection(String section) {
		final SectionData sectionData = mNewsData.getSectionPreviews(section);
		//add section articlelist to a linear layout
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout newsSectionList = (LinearLayout) inflater.inflate(R.layout.news_section_list, mHeadlineList, false);
		//check if title needed.
		TextView sectionTitle = (TextView)newsSectionList.findViewById(R.id.news_section_title);
		// In single-section mode the title and the "more" link are hidden.
		if(!mSettings.isSingleSection()) {
			sectionTitle.setText(sectionData.section);
			String sectionFont = getString(R.string.section_font);
			// An empty section_font keeps the default typeface; otherwise the font is loaded from
			// assets under fonts/.
			if (sectionFont.length() > 0) {
				Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + sectionFont);
				sectionTitle.setTypeface(face);
			}
     	}
		else {
			sectionTitle.setVisibility(View.GONE);
			TextView seeMore = (TextView)newsSectionList.findViewById(R.id.see_more);
			seeMore.setVisibility(View.GONE);
		}		
		//add articles to section articlelist	
		LinearLayout articleList = (LinearLayout)newsSectionList.findViewById(R.id.article_list);
		for(int i=0; i < sectionData.articlePreviews.size(); i++) { 
			View article = loadArticlePreview(sectionData, i);
			//Add list ad to position set in config file
			if(i == 3 && fillListAdPosition()) {//add ad before the 4th article
				AdView ad = (AdView)inflater.inflate(R.layout.ad_view, articleList, false);//load list ad
				articleList.addView(ad);
				ad.initAd(this);
				View topSeparator = article.findViewById(R.id.top_separator);
				if(topSeparator != null)
					topSeparator.setVisibility(View.VISIBLE);
			}
			articleList.addView(article);
		}
		float fontSizeMult = mSettings.getFontMultiplier();
		if(!mSettings.isSingleSection()) {
			//add more button to articlelist
			TextView seeMore = (TextView)newsSectionList.findViewById(R.id.see_more);
			seeMore.setText(getResources().getString(R.string.label_more_articles_in) + " '" +sectionData.section +"'...");
			// getTextSize returns pixels, so the multiplied size is set in pixels too; for
			// example, 20px with a 1.5 multiplier becomes 30px.
			seeMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, seeMore.getTextSize() * fontSizeMult);
			seeMore.setClickable(true);
			// The Selectable wraps seeMore and forwards clicks to this activity's seeMore method.
			new Selectable(seeMore) {
				public void clickView(View v) { NoticeNewsActivity.this.seeMore(v);}
			};
			
		}
		return newsSectionList;
	}

	/**
	 * Rebuilds a section's article list with every preview and no list ad. It checks isDead
	 * between steps and before each article.
	 */
	private void loadSectionMore(String section, LinearLayout newsSectionList) {
		if(!isDead()) {
			final SectionData sectionData = mNewsData.getSectionPreviews(section);
			if(!isDead()) {
				//add articles to section articlelist	
				LinearLayout articleList = (LinearLayout)newsSectionList.findViewById(R.id.article_list);
				if(!isDead()) {
					articleList.removeAllViews();
					for(int i=0; i < sectionData.articlePreviews.size() && !isDead(); i++) { 
						View article = loadArticlePreview(sectionData, i);
						articleList.addView(article);
					}
				}
			}
		}
	}

	private void seeMore(View seeMoreView) {
		// The lookup yields a section name only when the clicked view's parent is a view that
		// loadSection returned; otherwise cat is null.
		LinearLayout sectionView = (LinearLayout)seeMoreView.getParent();
    	String cat = mSectionMap.get(sectionView);
		Intent i = new Intent(this, CategoryActivity.class);
		i.putExtra(CategoryActivity.CATEGORY_KEY, cat);
    	startActivity(i);
	}
	
	private View loadArticlePreview(SectionData sectionData, int articlePosition) {
		PreviewData previewData = sectionData.articlePreviews.get(articlePosition);
		// Every preview is made with mHeadlineList as its parent and the main-screen source id.
		ArticlePreview articlePreview = ArticlePreview.makePreview(previewData, sectionData.section, mHeadlineList, ReaderActivity.SOURCE_ID_MAIN);
		return articlePreview;
	}
	
	private void saveScrollPos() {
		// The null check covers a pause before init has set mNewsData.
		if(mNewsData!=null) {
			ScrollView sv = (ScrollView)findViewById(R.id.headline_scroller);
			mNewsData.setNewsScroll(sv.getScrollY());
			Rect r = new Rect();
			Point p = new Point(0,0);
			View c = sv.getChildAt(0);
			sv.getChildVisibleRect(c,r,p);
			// The top of the child's visible rectangle is what restoreScrollPos later reads.
			mNewsData.setNewsScroll(r.top);
		}
	}
	
	private void restoreScrollPos() {
        // Zero means nothing to restore, which is also the value clearScrollPos sets.
        if(mNewsData.getNewsScroll() != 0) {
			final ScrollView sv = (ScrollView)findViewById(R.id.headline_scroller);
			sv.postDelayed(new Runnable() { //wait for UI thread to complete 0.1 seconds before running to ensure that the UI is not still being generated on other devices
				public void run() {
					LinearLayout hv = (LinearLayout) findViewById(R.id.headline_list);
					int top = -mNewsData.getNewsScroll();
					// The saved value is negated and used as the top of a one-pixel-wide rectangle
					// as tall as the scroller. Passing true asks for an immediate scroll without
					// animation.
					sv.requestChildRectangleOnScreen(hv, new Rect(0, top, 1, sv.getHeight()+top), true);
				}
			}, 100);
		}    
	}  

	private void clearScrollPos() {
		mNewsData.setNewsScroll(0);
	}  
	
	private void refreshUpdateTime() {
		TextView updateTime = (TextView)findViewById(R.id.sub_title);
		Date d = new Date();
		// The label shows when the list was last rebuilt.
		String time = getResources().getString(R.string.label_updated)+" - "+mUpdateFormat.format(d);
		updateTime.setText(time);
		
	}

	private void checkForFirstTime() {
    	// The prompt appears only when the show_alerts resource is "true" and settings report a
    	// first run with alerts disabled.
    	if(getResources().getString(R.string.show_alerts).equals("true")) {
    		//if enabled in settings then do then check again for questioning
    		if(mSettings.getFirstTime() && !mSettings.getAlertsEnabled()) {
	    		// The flag is cleared before the dialog is shown, so the prompt appears once
	    		// whichever button is pressed.
	    		mSettings.setFirstTime(false);
	    		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button enables alerts; "later" leaves them off.
						if(which == DialogInterface.BUTTON_POSITIVE) {
							mSettings.setAlertsEnabled(true);
						}
					}
	    		};
 
	    		// The dialog is built on NNActivity.getLastSelected() rather than on this
	    		// activity.
	    		AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
	    		.setTitle(getResources().getString(R.string.alert_welcome)+" "+getResources().getString(R.string.app_name)+"!")
						.setMessage(getResources().getString(R.string.alertonce_message))
						.setPositiveButton(getResources().getString(R.string.alert_enable_alerts), listener)
						.setNegativeButton(getResources().getString(R.string.alert_later), listener);
					dlg.show();
				}
    	}	
	}
	
		
}
