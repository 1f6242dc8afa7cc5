/*
 * Shows one news story in a WebView inside a header and footer, with an optional related-stories
 * panel, share menu and video snapshot panel. onResume reads the intent: a "url" extra is loaded
 * directly by loadOrphanURL; otherwise the story ID is resolved through the shared NewsData cache
 * in loadArticle, which fetches a missing story first and then calls itself again. A custom
 * WebViewClient routes links: video, store, streaming and audio links go to other activities, and
 * other links load in place, while the refresh, back and forward buttons follow the WebView's
 * state. The WebView history is saved to static fields on pause and restored only when the same
 * URL is loaded again; leaving through goBack discards it.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.ArticlePreview;
import com.cyvivik.CapitalsKremlin.support.FacebookPoster;
import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.PreviewData;
import com.cyvivik.CapitalsKremlin.support.Settings;

/**
 * The ReaderActivity displays and interacts with the main story in a template which includes
 * the web viewer, a header and footer, and possibly a related stories menu. It may also
 * contain functionaity such as an email share feature.
 */
public class ReaderActivity extends NNActivity {
	
	/**
	 * The ID of the intent extra used to pass in the requested article.
	 */
	public static final String STORY_ID_EXTRA = "story_id";
	
	/**
	 * The ID of the intent extra used to identify which activity launched the current one.
	 */
	public static final String SOURCE_ID_EXTRA = "source_id_extra";
	
	/**
	 * Used to identify that this activity wasn't called with {@value #SOURCE_ID_EXTRA}.
	 */
	public static final int SOURCE_ID_UNKNOWN = 0;
	
	/**
	 * Used to identify that this activity was called from the main activity view.
	 */
	public static final int SOURCE_ID_MAIN = 100;
	
	/**
	 * Used to identify that this activity was called from a category view.
	 */
	public static final int SOURCE_ID_CAT = 200;
	
	/**
	 * Used to identify that this activity was called from a search view.
	 */
	public static final int SOURCE_ID_SEARCH = 300;
	
	/**
	 * Used to identify that this activity was called from an app widget.
	 */
	public static final int SOURCE_ID_WIDGET = 400;
	
	/**
	 * Used to identify that this activity was called from an alert.
	 */
	public static final int SOURCE_ID_ALERT = 500;
	
	/**
	 * The story ID of the story which is to be displayed.
	 */
	private long mStoryID = -1;
	
	/**
	 * The intent extra sourceID, which should be one of the SOURCE_ID_* values.
	 */
	private int mSourceID = SOURCE_ID_UNKNOWN;

	/**
	 * The NewsData object which holds the current story content flow information.
	 */
	private NewsData mNewsData;
	
	/**
	 * ImageButton for refreshing the current page.
	 */
	private ImageButton mRefreshButton;
	
	/**
	 * The WebView used to show the body content.
	 */
	private WebView mWebView;
	
	/**
	 * The WebViewClient used to handle callbacks from the WebView.
	 */
	private WebViewClient mWebClient;
	
	/**
	 * ImageButton for navigating to the previous page.
	 */
	private ImageButton mPrevButton;
	
	/**
	 * ImageButton for navigating to the next page.
	 */
	private ImageButton mNextButton;
	
	/**
	 * Whether a web load is in progress.
	 */
	private boolean mWebInProgress = false;

	/**
	 * Progress bar showing the web page load progress.
	 */
	private ProgressBar mWebProg;

	/**
	 * The related menu panel.
	 */
	private LinearLayout mRelatedAllView;
	
	/**
	 * Shade over all the screen except the menu button.
	 */
	private LinearLayout mShadeView;
	
	/**
	 * Animation for main menu fading in.
	 */
	private Animation mMenuInAnim;
	
	/**
	 * Animation for main menu fading out.
	 */
	private Animation mMenuOutAnim;
	
	/**
	 * The scaled snapshot bitmap with the video overlay drawn on it.
	 */
	private Bitmap mVideoBitmap = null;
	
	/**
	 * The video URL
	 */
	private String mVideoURL = "";

	/**
	 * The Facebook Poster
	 */
	private FacebookPoster mFacebookPoster;
	
	/**
	 * The bundle containing the data from the previous web page viewed.
	 */
	private static Bundle mWebState;

	/**
	 * The URL originally loaded, whose state is held in {@link #mWebState}.
	 */
	private static String mOrigUrl;
	
	/**
	 * {@inheritDoc}
	 * 
	 * Initialize various components of the view based on the current device/scaling configurations.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader);
		
		// NewsData is a shared singleton, so the preview cache and the current-article state seen
		// here are the ones that the list activities filled.
		mNewsData = NewsData.instance();
		
		// Initialize the article preview stuff
		ArticlePreview.init(getApplicationContext());
		
		// Shade view
		mShadeView = (LinearLayout) findViewById(R.id.shade_view);
		// Tapping the shade anywhere outside an open panel closes whichever secondary panel is
		// showing and re-enables the title bar.
		mShadeView.setOnClickListener(new OnClickListener() { public void onClick(View v) { hideSecondaryView(); } });
		
		// Back button
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() { public void onClick(View arg0) { goBack(); } });
		
		// The related and share panels are wired up only when the feature checks allow them;
		// hideSecondaryView and loadArticle repeat the same checks, so a disabled feature's views
		// are never touched.
		if (isRelatedFeaturePresent()) {
			initRelatedView();
		}
		
		if (isShareFeaturePresent()) {
			initShareMenu();
		}
		
		LinearLayout webControls = (LinearLayout) findViewById(R.id.web_controls);
		if (areReaderWebControlsPresent()) {
			webControls.setVisibility(View.VISIBLE);
		}
		else {
			webControls.setVisibility(View.GONE);
		}
		
		TextView mainTitle = (TextView) findViewById(R.id.main_title);
		ImageButton aboutIcon = (ImageButton) findViewById(R.id.about_button);
		if (isReaderTitlePresent()) {
			mainTitle.setVisibility(View.VISIBLE);
			aboutIcon.setVisibility(View.VISIBLE);
		}
		else {
			mainTitle.setVisibility(View.GONE);
			aboutIcon.setVisibility(View.GONE);
		}

		// Both navigation buttons start disabled; setNavState enables them later from the
		// WebView's own history once pages have loaded.
		mPrevButton = (ImageButton) findViewById(R.id.prev_button);
		mPrevButton.setEnabled(false);
		
		mNextButton = (ImageButton) findViewById(R.id.next_button);
		mNextButton.setEnabled(false);
		
		// Previous button
		mPrevButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View arg0) {
					loadPrev();
				}
			});
		// Next button
		mNextButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View arg0) {
					loadNext();
				}
			});

		mWebView = (WebView) findViewById(R.id.web_view);
		// JavaScript stays on for story pages, while local file access is off; zoom settings set
		// here can be replaced per section in loadOrphanURL.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.getSettings().setSupportZoom(true); 
		mWebView.getSettings().setBuiltInZoomControls(true);
		
		mRefreshButton = (ImageButton) findViewById(R.id.refresh_button);
		mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_button));
		// The refresh button toggles on mWebInProgress: when idle it reloads and shows the cancel
		// icon; during a load it stops loading, resyncs the nav buttons and ends the progress
		// display, which puts the refresh icon back.
		mRefreshButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View arg0) {
					synchronized(ReaderActivity.this) {
						if (!mWebInProgress) {
							Log.i("RefreshButton click listener", "*** RELOAD ***");
							mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.x_button));
							mWebView.reload();
						}
						else {
							Log.i("RefreshButton click listener", "*** CANCEL ***");
							mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_button));
							mWebView.stopLoading();
							setNavState();
							stopWebProgress();
						}
					}
				}
			});

		mWebClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("onPageFinished", "*** INSIDE WEBVIEWCLIENT ***");
				super.onPageFinished(view, url);
				setNavState();
				stopWebProgress();
				// Any finished URL containing ".mp3" is also handed to an external audio player,
				// after the nav buttons and progress bar have been updated.
				if (url.contains(".mp3")) {
						playAudio(url);
					}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i("onReceivedError", "*** INSIDE WEBVIEWCLIENT ***");
				// A failed load still ends the progress display and updates the nav buttons, so
				// the refresh button does not stay stuck on its cancel icon.
				setNavState();
				stopWebProgress();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("onPageStarted", "*** INSIDE WEBVIEWCLIENT ***");
				super.onPageStarted(view, url, favicon);
				setNavState();
				
				synchronized(this) {
					// Shows the progress bar and switches the refresh button to its cancel icon;
					// onPageFinished or onReceivedError reverses this.
					startWebProgress();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs under the bundled webkit asset folder are swallowed: because this method
				// always returns true, the WebView never loads anything by itself, and those URLs
				// are not reloaded here either.
				if (!url.startsWith("file:///android_asset/webkit/")) {
					// Checks run in order: YouTube links first, then video file endings (only when
					// the resource flag allows it), then store and streaming links, and anything
					// else is loaded inside this WebView.
					if(url.contains("vnd.youtube")) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
		                        Uri.parse(url));
		                startActivity(intent);
					} else if(isVideoWebClicksEnabled() && (url.endsWith("mp4") || url.endsWith("3gp"))) {
						// Plays mVideoURL, the video saved from the story's preview, not the
						// clicked URL.
						playVideo();
					} else if (url.contains("market.android.com") ||
							url.startsWith("market://") ||
							url.startsWith("rtsp://") ||
							url.startsWith("vnd.youtube:")) {
						Intent i = new Intent(Intent.ACTION_VIEW);
				        i.setData(Uri.parse(url));
				        startActivity(i);
					} else {
						mWebView.loadUrl(url);
					}
				}
				return true;
			}
		};
		mWebView.setWebViewClient(mWebClient);
		
		// This is the snapshot image click listener
		ImageButton videoImage = (ImageButton) findViewById(R.id.video_image);
		
		// This is the video button click listener
		Button videoButton = (Button) findViewById(R.id.video_button);
		
		// This is the common click listener
		OnClickListener videoPlayClickListener = new OnClickListener() { public void onClick(View v) { playVideo(); } };
		
		
		// The snapshot image and the video button share one listener, so both open the same saved
		// video.
		videoImage.setOnClickListener(videoPlayClickListener);
		videoButton.setOnClickListener(videoPlayClickListener);
		
		mMenuInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_in_anim);
		mMenuOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_out_anim);
		
		mFacebookPoster = new FacebookPoster(this);
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		//
		// If running in portrait mode, need to allow some additional room
		// below the view for the ad to display without obscuring any
		// content.
		//
		if (getResources().getString(R.string.show_ads).equals("true") && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.main_view).setPadding(0, 0, 0, 48);
		}
		
		// Make sure the soft keyboard isn't popped up. If at the search screen then
		// returned here, the keyboard is still somehow active.
		View reader = findViewById(R.id.reader_view);
		IBinder token = reader.getWindowToken();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(token, 0);
		
		// check to see what is in the intent
		// the story to load can be in the intent via URL or in the intent with
		// a long under key "story_id".
		
		// Get rid of any remaining video artifacts left over from previous article
		findViewById(R.id.video_panel).setVisibility(View.GONE);
		
		// Check for supported intent extras.
		mStoryID = getIntent().getLongExtra(STORY_ID_EXTRA, -1);
		// With no source extra, mSourceID stays SOURCE_ID_UNKNOWN, and goBack then returns to
		// NoticeNewsActivity.
		mSourceID = getIntent().getIntExtra(SOURCE_ID_EXTRA, SOURCE_ID_UNKNOWN);
		
		//
		// First, see if a URL is included in the intent.
		// Otherwise, load the article based on the story ID in the intent.
		//
		String url = getIntent().getStringExtra("url");
		if (null != url) {
			// A URL extra takes priority over any story ID; such a page has no preview, so there
			// are no related stories or video panel.
			loadOrphanURL(url);
		}
		else {
			// Cancel the notification for this story, if any.
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Notifications for a story use the story ID, cast to int, as their ID, so opening the
			// story removes its alert.
			nm.cancel((int)mStoryID);

			// When mInit is false the load is left here; init() below calls loadArticle itself.
			if (mInit) {
				loadArticle(mStoryID);
			}
		}
		
		super.onResume();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		
		// We don't want to update the UI after this activity has paused.
		stopWebProgress();

		// Save the current state of the WebView in case the user returns to the page.
		saveBrowserState();
		
		// In case this activity happens to come back later, make sure the buttons
		// are enabled.
		hideSecondaryView();
		
		super.onPause();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Copy the story ID from the new intent over to the current one.
		long l = intent.getLongExtra(STORY_ID_EXTRA, -1);
		// Only the story ID is carried over from the new intent; a missing or negative ID removes
		// the extra, so onResume then reads -1 and displays no story.
		getIntent().removeExtra(STORY_ID_EXTRA);
		
		if (l >= 0) {
			getIntent().putExtra(STORY_ID_EXTRA, l);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ID 0 is matched in onOptionsItemSelected, which opens the WebView's current URL in
		// an external browser.
		menu.add(0, 0, 0, "View in System Browser");
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case 0: {
			// Before any page has loaded there is no url to open.
			if (mWebView.getUrl() != null) {
				Intent startSystemBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
				startActivity(startSystemBrowser);
			}
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key always leaves through goBack and never steps back through WebView
			// history; the prev button does that instead, and the key is reported as handled.
			goBack();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	public void loadArticle(final long storyID) {
		// The "section" extra picks the screen orientation: no section lets the sensor decide, and
		// a section named in neither settings list keeps the current request.
		String section = getIntent().getStringExtra("section");
		
		//
		// If either of the section strings match for either case, set the
		// orientation accordingly. If we get to here and neither match,
		// that's fine; the activity will simply run in whatever
		// orientation it's in.
		//
		if (null == section) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else if (mSettings.isLandscapeSection(section)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (mSettings.isPortraitSection(section)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// A negative storyID indicates there is no story to display.
		if (storyID >= 0) {
			// Get rid of any remaining video info if it will no longer be valid
			View videoPanel = findViewById(R.id.video_panel);
			videoPanel.setVisibility(View.GONE);
	
			// A cache miss starts an asynchronous loadStory; on success the handler calls
			// loadArticle again, which then finds the preview cached and takes the else branch.
			PreviewData p = mNewsData.getCachedPreview(storyID);
			if (p == null) {
				// Not cached yet: load the story and try again once it has arrived.
				mNewsData.loadStory(storyID, new Handler() { 
					public void handleMessage(Message msg) {
						// A reader that has been left meanwhile loads the story again on resume.
						if (isDead()) {
							return;
						}
						if (msg.what == NoticeServer.RESULT_SUCCESS) {
							loadArticle(storyID);
						}
						else {
							Log.e("ReaderActivity.loadArticle", "*** Failed to load story " + storyID + " ***");
							
							// Load static URL for not found
							findViewById(R.id.video_panel).setVisibility(View.GONE);
							// A failed fetch shows the bundled not-found page in place of the
							// article.
							mWebView.loadUrl("file:///android_asset/not_found.html");
						}
					}
				});
			}
			else {
				// If there's a video URL, know immediately there is some video content.
				if (p.movieUrl.length() > 0) {
					// Only show the snapshot panel if the video panel is enabled.
					if( isVideoPanelUsed()) {
						// Snapshot as an invitation to play
						videoPanel.setVisibility(View.VISIBLE);
					}
					
					// Save video URL for when user hits snapshot, video button, or as
					// replacement for video link in web content.
					mVideoURL = p.movieUrl;
					
					ImageButton videoImg = (ImageButton) findViewById(R.id.video_image);				
					// If the article URL itself is a video, play it automatically.
					if (p.url.endsWith("mp4") ||
						p.url.endsWith(".mkv") ||
						p.url.endsWith(".h264") ||
						p.url.endsWith(".avi")) {
						playVideo();
					}
					else {
						Bitmap bitmap = null;
						if (p.imageID > 0) {
							bitmap = mNewsData.getBitmap(p.imageID);
						}
							
						if (bitmap != null) {
							if (mVideoBitmap != null) {
								mVideoBitmap.recycle();
							}
							// The thumbnail is scaled to 44x44, copied into a mutable bitmap so
							// the overlay can be drawn at its top-left corner, and the scaled
							// image is released once copied. The previous mVideoBitmap is recycled
							// before being replaced.
							bitmap = Bitmap.createScaledBitmap(bitmap, 44, 44, true);
							mVideoBitmap = bitmap.copy(bitmap.getConfig(), true);
							Canvas canvas = new Canvas(mVideoBitmap);
							bitmap.recycle();
							BitmapDrawable overlay = (BitmapDrawable) getResources().getDrawable(R.drawable.small_overlay);
							canvas.drawBitmap(overlay.getBitmap(), 0, 0, null);
			
							videoImg.setVisibility(View.VISIBLE);
							videoImg.setBackgroundDrawable(new BitmapDrawable(mVideoBitmap));
						}
						else {
							// With no image ID or no cached bitmap, only the video button remains
							// as a way to play the video.
							videoImg.setVisibility(View.GONE);
						}
					}
				}
				else {
					videoPanel.setVisibility(View.GONE);
				}
					
				String url = mNewsData.getURL(storyID);
				// With no URL for this story, the reader returns to NoticeNewsActivity and closes.
				if (url == null) {
					Intent i = new Intent(this, NoticeNewsActivity.class);
					startActivity(i);
					finish();
					return;
				}
				
				//
				// Only append the font size scaling if going to a StoryBody page.
				// Otherwise, we'll be appending junk to the URL.
				//
				if (url.contains("StoryBody")) {
					float fontSizeMultiplier = mSettings.getFontMultiplier();
					url = url + "&font_size=" + (int)(12 * fontSizeMultiplier)
					+ "&deviceToken=" + Settings.getDeviceToken(this);
				}
		
				String currentUrl = mWebView.getUrl();
		
				Log.i("*** LOAD ARTICLE ***", "url = " + url + ", currentUrl = " + currentUrl);
		
				setNavState();
		
				// Restore the previous web content only if it belongs to this same URL;
				// otherwise load the URL fresh.
				if (!restoreBrowserState(url)) {		
					mOrigUrl = url;
					mWebView.loadUrl(url);
				}
		
				if (isRelatedFeaturePresent()) {
					Button relatedButton = (Button) findViewById(R.id.related_button);
		
					// The related button and list are shown only when the cached preview reports
					// at least one related story.
					int count = mNewsData.getCachedPreview(storyID).relatedCount;
					if (count > 0) {
						relatedButton.setVisibility(View.VISIBLE);
		
						loadRelated();
					} else {
						relatedButton.setVisibility(View.GONE);
		
					}
				}
			}
		}
	}

	public void loadOrphanURL(String url) {
		String section = getIntent().getStringExtra("section");
		// Built-in zoom controls are turned on only for the "Weather" section, replacing the
		// setting made in onCreate for this page.
		mWebView.getSettings().setBuiltInZoomControls("Weather".equals(section));
		
		String currentUrl = mWebView.getUrl();

		Log.i("*** LOAD ARTICLE ***", "url = " + url + ", currentUrl = " + currentUrl);

		setNavState();

		// Restore the previous web content only if it belongs to this same URL;
		// otherwise load the URL fresh.
		if (!restoreBrowserState(url)) {
			mOrigUrl = url;
			mWebView.loadUrl(url);
		}

		if (isRelatedFeaturePresent()) {
			Button relatedButton = (Button) findViewById(R.id.related_button);

			// An orphan URL has no story, so the related button is always hidden.
			relatedButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init() {
		super.init();
		
		// The ad is set up only when fillStandardAdPosition() allows it, before the article load.
		if (fillStandardAdPosition()) {
			initAd();
		}
		
		loadArticle(mStoryID);
	}

	private void goBack() {
		// We're in the process of leaving this activity. Since we're allowing
		// the user to return to their previous browsing state, clear it now
		clearBrowserState();
		
		// Main, widget, alert and unknown sources all return to NoticeNewsActivity; search and
		// category callers return to their own activities. Every branch finishes this reader.
		if (mSourceID == SOURCE_ID_MAIN ||
			mSourceID == SOURCE_ID_WIDGET ||
			mSourceID == SOURCE_ID_ALERT) {
			Intent i = new Intent(this, NoticeNewsActivity.class);
			startActivity(i);
			finish();
		}
		else if (mSourceID == SOURCE_ID_SEARCH) {
			Intent i = new Intent(this, SearchActivity.class);
			startActivity(i);
			finish();
		}
		else if (mSourceID == SOURCE_ID_CAT) {
			Intent i = new Intent(this, CategoryActivity.class);
			startActivity(i);
			finish();
		}
		else {
			// Unknown source: go back out via timeline.
			Intent i = new Intent(this, NoticeNewsActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	private void loadPrev() {
		// The buttons are updated at once and again by the page callbacks once the history page
		// starts and finishes.
		mWebView.goBack();
		setNavState();
	}
	
	private void loadNext() {
		mWebView.goForward();
		setNavState();
	}
	
	private void saveBrowserState() {
		// The bundle is static, so it outlives this instance and can be restored by a new reader
		// on the same URL.
		mWebState = new Bundle();
		mWebView.saveState(mWebState);
	}
	
	private boolean restoreBrowserState(String url) {
		boolean restored;
		
		// Restoring needs a saved bundle, a recorded original URL and an exact match with the
		// requested URL; a restore that yields an empty history counts as failed, and the caller
		// then loads the URL.
		if (mWebState != null && mOrigUrl != null && url.equals(mOrigUrl)) {
			WebBackForwardList wbfl = mWebView.restoreState(mWebState);
			
			restored = wbfl != null && wbfl.getSize() != 0;
		}
		else {
			restored = false;
		}
		
		return restored;
	}
	
	private void clearBrowserState() {
		mOrigUrl = null;
		mWebState = null;
	}
	
	private void setNavState() {
		// Button state comes from the WebView's back/forward history, so it is refreshed after
		// every navigation and page event.
		mPrevButton.setEnabled(mWebView.canGoBack());
		mNextButton.setEnabled(mWebView.canGoForward());
	}
	
	private void hideSecondaryView() {
		mShadeView.setVisibility(View.GONE);
		// Undoes showRelatedView and showShareMenu: removes the shade, re-enables the title bar
		// and closes only the panels whose features exist.
		setTitleBarEnabled(true);
		
		if (isRelatedFeaturePresent()) {
			hideRelatedView();
		}
		
		if (isShareFeaturePresent()) {
			hideShareMenu();
		}
		
		setNavState();
	}
	
	private void initRelatedView() {
		Button relatedButton = (Button) findViewById(R.id.related_button);
		
		relatedButton.setVisibility(View.VISIBLE);
		
		relatedButton.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) { showRelatedView(); } });
		
		mRelatedAllView = (LinearLayout) findViewById(R.id.related_view);
		
		// Make related menu half the height of the screen
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRelatedAllView.getLayoutParams();
		// The panel height is set to half the display height in pixels; for example, a 800-pixel
		// display gives a 400-pixel panel.
		params.height = getWindow().getWindowManager().getDefaultDisplay().getHeight() / 2;
		mRelatedAllView.setLayoutParams(params);
	}
	
	private void loadRelated() {
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The isDead() check is done under the activity lock, the same lock that the
				// synchronized progress methods use.
				synchronized(ReaderActivity.this) {
					// If the related response handler is somehow invoked after the
					// activity has been stopped, do nothing.
					if (isDead()) {
						return;
					}
				}
				
				super.handleMessage(msg);
				
				if (msg.what == NoticeServer.RESULT_SUCCESS) {
					LinearLayout articleList = (LinearLayout) mRelatedAllView.findViewById(R.id.article_list);
					// The list is cleared before being rebuilt, so a repeat load never stacks
					// duplicate previews.
					articleList.removeAllViews();
					
					for (PreviewData p : mNewsData.getRelated()) {
						View article = ArticlePreview.makePreview(p, null, mRelatedAllView, mSourceID);
						articleList.addView(article);
					}
				}
				else {
					// On failure, a connection alert is shown whose button calls loadRelated
					// again, starting a new request and progress indicator.
					showConnectionAlert(new DialogInterface.OnClickListener() { public void onClick(DialogInterface arg0, int arg1) { loadRelated(); } });
				}
				
				// stopProgress runs for success and failure alike, matching the startProgress call
				// made before the request.
				stopProgress();
			}
		};
	
		startProgress(null, null);
		// The request is made for NewsData's current article, not for the storyID passed to
		// loadArticle.
		mNewsData.loadRelated(mNewsData.getCurrentArticle(), h);
	}
	
	private void showRelatedView() {
		mShadeView.setVisibility(View.VISIBLE);
		
		// Disabling the title bar's children keeps its buttons from reacting while the panel and
		// shade are up.
		setTitleBarEnabled(false);
		
		LinearLayout relatedView = (LinearLayout) findViewById(R.id.related_view);
		relatedView.setVisibility(View.VISIBLE);
		relatedView.startAnimation(mMenuInAnim);
	}
	
	private void hideRelatedView() {
		LinearLayout relatedView = (LinearLayout) findViewById(R.id.related_view);
		if (relatedView.getVisibility() == View.VISIBLE) {
			// The closing animation runs only when the panel is actually visible, so repeated hide
			// calls do nothing.
			relatedView.startAnimation(mMenuOutAnim);
			relatedView.setVisibility(View.GONE);
		}
	}

	private void initShareMenu() {
		Button shareButton = (Button) findViewById(R.id.share_button);
		
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(new OnClickListener() { public void onClick(View arg0) { showShareMenu(); } });
		
		Button btn = (Button) findViewById(R.id.email_share_button);
		btn.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) { 
				// Each share button first closes the panel and shade, then starts its share path;
				// cancel only closes the panel.
				hideSecondaryView();
				shareByEmail();
			}
		});
		
		btn = (Button) findViewById(R.id.facebook_share_button);
		btn.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) { 
				hideSecondaryView();
				shareByFaceBook();
			}
		});
		
		btn = (Button) findViewById(R.id.twitter_share_button);
		btn.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) { 
				hideSecondaryView();
				shareByTwitter();
			}
		});
		
		btn = (Button) findViewById(R.id.cancel_share_button);
		btn.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) { 
				hideSecondaryView();
			}
		});
	}
	
	private void showShareMenu() {
		mShadeView.setVisibility(View.VISIBLE);
		
		setTitleBarEnabled(false);
		
		LinearLayout shareMenuView = (LinearLayout) findViewById(R.id.share_menu);
		shareMenuView.setVisibility(View.VISIBLE);
		shareMenuView.startAnimation(mMenuInAnim);
	}
	
	private void hideShareMenu() {
		LinearLayout shareMenuView = (LinearLayout) findViewById(R.id.share_menu);
		if (shareMenuView.getVisibility() == View.VISIBLE) {
			shareMenuView.startAnimation(mMenuOutAnim);
			shareMenuView.setVisibility(View.GONE);
		}
	}
	
	private void shareByEmail() {
		Resources r = getResources();
		
		// With no cached preview, for example after an orphan URL load, the URL and section extras
		// are used as link and headline.
		PreviewData preview = mNewsData.getCachedPreview(mStoryID);
		String s = getShareUrl(preview);
		String headline = getShareHeadline(preview);
		SpannableString ss = new SpannableString(headline);
		// The whole headline becomes a link to the share URL, placed after the "saw this on" line
		// in the message body.
		ss.setSpan(new URLSpan(s), 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		SpannableStringBuilder body = new SpannableStringBuilder(r.getString(R.string.email_body_saw_this_on)).append("\n").append(ss);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.email_subject_saw_this_on));

		// The chooser lets the user pick any app that accepts an html send intent.
		sendIntent.setType("text/html");
		startActivity(Intent.createChooser(sendIntent, "Email Sharing"));		
	}	

	private void shareByTwitter() {
		PreviewData preview = mNewsData.getCachedPreview(mStoryID);
		String s = getShareUrl(preview);
		String headline = getShareHeadline(preview);
		// The text is at most the first 40 characters of the headline, a space and the link; a
		// 55-character headline is cut to 40 and a 30-character one is kept whole.
		String text = headline.substring(0, Math.min(headline.length(), 40)) + " " + stripURL(s);
		
		String twitterAddress = getResources().getString(R.string.twitter_address);
		// The via suffix is added only when the twitter_address resource is non-empty.
		if (twitterAddress != null && !twitterAddress.equals("")) {
			text = text + " (via @" + twitterAddress +")";
		}
		
		// The text goes to TwitterActivity through mSettings rather than as an intent extra.
		mSettings.setTwitterText(text);
		
		Intent twitterIntent = new Intent(this, TwitterActivity.class);
		startActivity(twitterIntent);
	}	
	
	private void shareByFaceBook() {
		PreviewData preview = mNewsData.getCachedPreview(mStoryID);
		String s = getShareUrl(preview);
		String headline = getShareHeadline(preview);
		// Builds the same 40-character headline and link text as the Twitter path and hands it to
		// FacebookPoster to log in and post.
		String text = headline.substring(0, Math.min(headline.length(), 40)) + " " + stripURL(s);
		mFacebookPoster.loginAndUpdateFacebook(text);
	}	
	
	/**
	 * The original url when the preview has one, else its url. A reader opened on a url alone has
	 * no preview: that url and its section stand for it.
	 */
	private String getShareUrl(PreviewData preview) {
		if (preview == null) return getIntent().getStringExtra("url");
		return (preview.origUrl == null || preview.origUrl.length() <= 0) ? preview.url : preview.origUrl;
	}
	
	private String getShareHeadline(PreviewData preview) {
		// Without a preview, the section name is used as the headline.
		return (preview == null) ? getIntent().getStringExtra("section") : preview.headline;
	}
	
	private void shareBySMS() {
		// TBD
	}
	
	private String stripURL(String url) {
		int j = url.indexOf("http://", url.indexOf("http://")+1);
		return (j < 0) ? url : url.substring(j);
	}
	
	private void setTitleBarEnabled(boolean enabled) {
		RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.main_title_bar);
		
		int count = titleBar.getChildCount();
		// Every direct child of the title bar is switched, whatever its type.
		for (int i = 0; i < count; i++) {
			View child = titleBar.getChildAt(i);
			child.setEnabled(enabled);
		}
	}
	
	private synchronized void startWebProgress() {
		mWebInProgress = true;
		
		// The progress bar is looked up again after each stop, because stopWebProgress clears
		// mWebProg; it is non-null only while a web load is running.
		if (mWebProg == null) {
			mWebProg = (ProgressBar) findViewById(R.id.web_prog);
		}
		
		mWebProg.setProgress(mWebView.getProgress());
		
		// While the base activity shows its own progress indicator, the web bar stays hidden;
		// stopProgress reveals it afterwards.
		if (!inProgress()) {
			mWebProg.setVisibility(View.VISIBLE);
		}
		mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.x_button));
		mRefreshButton.invalidate();
	}
	
	private synchronized void stopWebProgress() {
		mWebInProgress = false;
		
		if (mWebProg != null) {
			mWebProg.setProgress(100);
			mWebProg.setVisibility(View.GONE);
			// Clearing mWebProg marks that no web load is running, which also stops stopProgress
			// from showing the bar again.
			mWebProg = null;
			mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_button));
			mRefreshButton.invalidate();
		}
	}
	
	@Override
	public synchronized void stopProgress() {
		// Can honor web view progress once it's not busy
		super.stopProgress();
		
		// If a web load is still running when the base progress ends, its bar is made visible now.
		if (mWebProg != null) {
			mWebProg.setVisibility(View.VISIBLE);
		}
	}
	
	private void playVideo() {
		Intent i = new Intent(this, VideoActivity.class);
		// mVideoURL is empty until a preview with a movie URL has been loaded.
		i.putExtra(VideoActivity.MOVIE_KEY, mVideoURL);
		startActivity(i);
	}
	
	private void playAudio(String url) {
		Uri data = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "audio/*";
        // The wildcard audio type lets any audio-capable app handle the stream.
        intent.setDataAndType(data, type);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
	}
	
	public boolean isVideoPanelUsed() {
	    // The panel is turned on by a string resource equal to "true"; any other value turns it
	    // off.
	    return (getResources().getString(R.string.show_video_panel).equals("true"));
	}
	  
	public boolean isVideoWebClicksEnabled() {
	    // When this is not "true", video file links in the page go to the generic handling in
	    // shouldOverrideUrlLoading.
	    return getResources().getString(R.string.catch_video_web_clicks).equals("true");
	}
}
