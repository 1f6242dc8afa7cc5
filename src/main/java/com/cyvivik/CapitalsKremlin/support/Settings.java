/*
 * Holds the app's preferences and its list of news sections in one shared instance backed by
 * SharedPreferences. create() must run before initSettings(), which reads comma-separated section
 * lists from resources and picks a location provider. It then starts a loader thread that asks the
 * server for sections, merges them with the order stored in preferences, and reports the result
 * code to the caller's Handler. Changes to enabled sections, alerts, the widget or the push id end
 * in resetAlerts(), which registers categories with the server and starts or stops AlertService.
 * Most other getters and setters read and write single preference keys directly.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.cyvivik.CapitalsKremlin.AlertService;
import com.cyvivik.CapitalsKremlin.NNActivity;
import com.cyvivik.CapitalsKremlin.R;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import winterwell.jtwitter.OAuthSignpostClient;

// this class is a singleton
public class Settings {
	/**
	 * Set once by create() and kept for the life of the process; the first context passed in is
	 * the one every later call uses.
	 */
	private static Settings mInstance = null;

	private static final String PREFS = "notice_news_prefs";
	/**
	 * Becomes true only when the loader thread gets RESULT_SUCCESS; read and written under the
	 * class lock.
	 */
	private static boolean mInit = false;

	public static final int CAT_FORMAT_LIST = 0;
	public static final int CAT_FORMAT_GROUPED = 1;

	private static final String PREF_FIRST = "pref_first";
	private static final String PREF_FONT_SIZE = "pref_font_size";
	private static final String PREF_THUMB = "pref_thumb";
	public static final String PREF_C2DM_ID = "c2dm_id";

	private static final String TWITTER_USER = "twitter_user_name";
	private static final String TWITTER_TOKEN = "twitter_password";
	private static final String TWITTER_TEXT = "twitter_text";
	private static final String FACEBOOK_TEXT = "facebook_text";
	private static final String REPORT_MSG = "report_msg";
	private static final String REPORT_ATTACHMENTS = "report_attachments";
	private static final String REPORT_CURRENT_PHOTO = "report_current_photo";

	private OAuthSignpostClient mTwitterClient;
	private SharedPreferences mPrefs;
	/**
	 * Holds only until load() runs, which replaces it with the stored value or 5 when nothing is
	 * stored.
	 */
	private int mFontSize = 12;// default

	private boolean mThumbnails = true;// default
	/**
	 * Current section order, filled by load() and reordered by moveSection() and sortSections().
	 */
	private Vector<String> mSections = new Vector<String>();
	private Date mLastModified = new Date();
	private Context mContext;
	/**
	 * Sections chosen at init from the defaults or the server's group tree, minus hidden ones;
	 * load() and saveSections() depend on it being set.
	 */
	private String[] mLoadedSections = null;

	/**
	 * Replaced by the default_cats resource split on commas, when that resource is read.
	 */
	private String[] mDefaultSections = new String[] { "US", "World",
			"Business", "Tech", "Science", "Arts", "Health", "Politics",
			"Sports", "Entertainment" };
	/**
	 * Each list is set only in initSettingsPrivate, from a resource split on commas without
	 * trimming, so names must match exactly, spaces included.
	 */
	private List<String> mHiddenSectionList = null;
	private List<String> mLandscapeSectionList = null;
	private List<String> mPortraitSectionList = null;
	private List<String> mTersePreviewSectionList = null;
	private List<String> mNoTimestampSectionList = null;
	private List<String> mURLCatList = null;
	private List<String> mOneStorySectionList = null;
	/**
	 * Root of the group tree built from the server reply in grouped style; getSectionGroup()
	 * searches it.
	 */
	private SectionList mLoadedGroups = null;
	/**
	 * Collects leaf section names in depth-first order while buildGroupTree() runs.
	 */
	private Vector<String> mSectionBuffer = new Vector<String>();

	/**
	 * Null when getBestProvider finds no enabled provider meeting the criteria.
	 */
	private String mLocProvider;
	private LocationManager mLocMgr;
	private boolean mUseNoticeAds = false;
	/**
	 * Screen density from the last created activity; stays 1.0 or its previous value if reading
	 * the metrics fails.
	 */
	private float mDensity = 1.0f;
	private Thread mLoader = null;

	// enabled sections sort before disabled ones
	private Comparator mSectionComparator = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			String str1 = (String) obj1;
			String str2 = (String) obj2;
			boolean check1 = getSectionEnabled(str1);
			boolean check2 = getSectionEnabled(str2);

			// Collections.sort is stable, so enabled sections keep their relative order, and so do
			// disabled ones.
			if (check1 == check2)
				return 0;
			else if (check1)
				return -1;
			else
				return 1;// !check
		}
	};

	public static Settings create(Context context) {
		// Later calls ignore their context and return the existing instance.
		if (mInstance == null) {
			mInstance = new Settings(context);
			mInstance.resetDensity();
		}

		return mInstance;
	}

	public static Settings instance() {
		// Returns null before create(); each call refreshes the density from the last created
		// activity.
		if (mInstance != null)
			mInstance.resetDensity();

		return mInstance;
	}

	public synchronized static boolean isInit() {
		return mInit;
	}

	/**
	 * Needs create() to have run first, since mInstance is dereferenced. Once settings are loaded,
	 * the handler gets RESULT_SUCCESS at once instead of waiting for a reload.
	 */
	public synchronized static Settings initSettings(Context context,
			Handler handler) {
		// A failed load leaves mInit false, so a later call repeats the whole init and server
		// request.
		if (!mInit) {
			mInstance.initSettingsPrivate(handler);
		} else {
			handler.sendEmptyMessage(NoticeServer.RESULT_SUCCESS);
		}

		return mInstance;
	}

	public static String getDeviceToken(Context c) {
		// Static so it works without the singleton; it reads the device id and the app tag from
		// whatever context is given.
		TelephonyManager telephonyManager = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);

		// device id followed by the app tag, so alerts are kept per application
		String name = telephonyManager.getDeviceId()
				+ c.getResources().getString(R.string.tag);

		// the server accepts only alphanumeric device ids
		name = name.replaceAll("[^a-zA-Z0-9]", "_");
		// Example: "35-12" plus tag "news" gives "35_12news".
		return name;
	}

	public String getTag() {
		return mContext.getResources().getString(R.string.tag);
	}

	public Date getLastModified() {
		return mLastModified;
	}

	public boolean getThumbnails() {
		return mThumbnails;
	}

	/**
	 * Like every preference method here, this needs initSettings() to have run, because mPrefs is
	 * assigned only there.
	 */
	public void setThumbnails(boolean on) {
		setLastModified();
		mThumbnails = on;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_THUMB, mThumbnails);
		editor.commit();
	}

	public boolean getFirstTime() {
		// Reports true until setFirstTime(false) is stored.
		return mPrefs.getBoolean(PREF_FIRST, true);
	}

	public void setFirstTime(boolean on) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_FIRST, on);
		editor.commit();
	}

	public int getFontSize() {
		return mFontSize;
	}

	public void setFontSize(int size) {
		setLastModified();
		mFontSize = size;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(PREF_FONT_SIZE, mFontSize);
		editor.commit();
	}

	public float getFontMultiplier() {
		// Size 5 gives 1.0 and size 15 gives 1 + 10/20 = 1.5; at density 2.0 that becomes 1.5 *
		// 0.75 = 1.125, and at density 0.75 it becomes 2.25.
		float ret = 1.0f + ((getFontSize() - 5) / 20.0f);

		if (mDensity < 1.0)
			ret *= 1.5;
		else if (mDensity > 1.0)
			ret *= .75;

		return ret;
	}

	public int getSectionStyle() {
		// Only the exact resource value "grouped" selects grouped style; any other value means
		// list style.
		if (mContext.getResources().getString(R.string.cat_style)
				.equals("grouped"))
			return CAT_FORMAT_GROUPED;
		else
			return CAT_FORMAT_LIST;
	}

	public String[] getSections() {
		// Copies into a new array, so callers cannot reorder mSections.
		String[] ret = new String[mSections.size()];
		mSections.toArray(ret);
		return ret;
	}

	public String[] getEnabledSections() {
		// Keeps the current section order, skipping disabled sections.
		Vector<String> v = new Vector<String>();

		for (int i = 0; i < mSections.size(); ++i) {
			String s = mSections.get(i);
			if (getSectionEnabled(s))
				v.add(s);
		}

		String[] ret = new String[v.size()];
		v.toArray(ret);
		return ret;
	}

	public Vector<String> getSectionList() {
		// Returns a shallow copy of the Vector, so changes to it do not touch the stored order.
		return (mSections == null) ? new Vector<String>()
				: (Vector<String>) mSections.clone();
	}

	public Vector<String> getEnabledSectionList() {
		if (mSections != null) {
			Vector<String> list = new Vector<String>();
			for (String s : mSections) {
				if (getSectionEnabled(s))
					list.add(s);
			}
			return list;
		} else {
			return new Vector<String>();
		}
	}

	public String getSection(int pos) {
		return mSections.get(pos);
	}

	public boolean getSectionEnabled(String section) {
		// A section with no stored flag is on in list style and off in grouped style.
		return mPrefs.getBoolean(section, getSectionStyle() == CAT_FORMAT_LIST);
	}

	public void setSectionEnabled(String section, boolean on) {
		// Order matters: the flag is committed before sorting reads it and before resetAlerts()
		// builds the category list from it.
		setSectionEnabledPrivate(section, on);
		sortSections();
		resetAlerts();
	}

	// there are no 'connection' sections
	public boolean isGroup(String section) {
		return false;
	}

	public boolean isLandscapeSection(String section) {
		return mLandscapeSectionList.contains(section);
	}

	public boolean isPortraitSection(String section) {
		return mPortraitSectionList.contains(section);
	}

	public boolean isTerseSection(String section) {
		return mTersePreviewSectionList.contains(section);
	}

	public boolean isNoTimestampSection(String section) {
		return mNoTimestampSectionList.contains(section);
	}

	public boolean isOneStorySection(String section) {
		return mOneStorySectionList.contains(section);
	}

	public boolean isSingleSection() {
		// True for zero sections as well as for one.
		return (mSections.size() <= 1);
	}

	public static boolean getAlertsOrWidgetEnabled(Context c) {
		// Opens the preference file itself, so it works without create() or initSettings().
		SharedPreferences prefs = c.getSharedPreferences(c.getResources()
				.getString(R.string.prefs), Context.MODE_PRIVATE);

		return prefs.getBoolean("alerts_enabled", false)
				|| prefs.getBoolean("widget_enabled", false);
	}

	public boolean getAlertsEnabled() {
		return mPrefs.getBoolean("alerts_enabled", false);
	}

	public void setAlertsEnabled(boolean on) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("alerts_enabled", on);
		editor.commit();

		resetAlerts();
	}

	public boolean getWidgetEnabled() {
		return mPrefs.getBoolean("widget_enabled", false);
	}

	public void setWidgetEnabled(boolean on) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("widget_enabled", on);
		editor.commit();

		resetAlerts();
	}

	public int getSectionCount() {
		return mSections.size();
	}

	public void moveSection(String section, int to) {
		// The target index applies after removal: moving C to 0 in [A, B, C] gives [C, A, B].
		int from = mSections.indexOf(section);

		if (from != to) {
			mSections.remove(section);
			mSections.insertElementAt(section, to);
			// Persists the new order so load() reads it back on the next start.
			saveSections();
		}
	}

	public SectionList getSectionGroup(String groupName) {
		SectionList ret;

		// A null name or "Categories" returns the whole tree without searching.
		if ((groupName == null) || (groupName.equals("Categories")))
			ret = mLoadedGroups;
		else
			ret = getSectionGroup(groupName, mLoadedGroups);

		return ret;
	}

	private SectionList getSectionGroup(String groupName, SectionList root) {
		SectionList ret;

		// Depth-first search over child lists only; string leaves are skipped, and the first
		// matching name wins, or null if none matches.
		if (groupName.equals(root.getName()))
			ret = root;
		else {
			ret = null;
			for (int i = 0; i < root.size(); ++i) {
				if (root.getChild(i) instanceof SectionList) {
					ret = getSectionGroup(groupName,
							(SectionList) root.getChild(i));
					if (ret != null)
						break;
				}
			}
		}

		return ret;
	}

	public boolean isURLCat(String section) {
		// "Top Stories" becomes key "top_stories" and is looked up as string resource
		// "cat_url_top_stories"; a zero id means there is no such resource.
		String sectionKey = (section.replaceAll(" ", "_")).toLowerCase();
		Resources r = mContext.getResources();
		int urlID = r.getIdentifier("cat_url_" + sectionKey, "string",
				"com.cyvivik.CapitalsKremlin");
		return (urlID != 0);
	}

	public void setTwitterClient(OAuthSignpostClient client) {
		mTwitterClient = client;
	}

	public OAuthSignpostClient getTwitterClient() {
		return mTwitterClient;
	}

	public String[] getTwitterToken() {
		// The token is stored as a JSON array of strings; with nothing stored, the empty default
		// fails to parse and null is returned.
		String jsonToken = mPrefs.getString(TWITTER_TOKEN, "");
		String[] token = null;
		if (jsonToken == null)
			return null;

		try {
			JSONArray a = new JSONArray(jsonToken);
			token = new String[a.length()];
			for (int i = 0; i < a.length(); ++i)
				token[i] = a.getString(i);
		} catch (Exception e) {
			token = null;
		}

		return token;
	}

	public void setTwitterToken(String[] token) {
		SharedPreferences.Editor editor = mPrefs.edit();
		// A null token deletes the stored entry instead of writing an empty array.
		if (token != null) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < token.length; ++i)
				a.put(token[i]);
			editor.putString(TWITTER_TOKEN, a.toString());
		} else
			editor.remove(TWITTER_TOKEN);

		editor.commit();
	}

	public String getTwitterText() {
		return mPrefs.getString(TWITTER_TEXT, "");
	}

	public void setTwitterText(String text) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(TWITTER_TEXT, text);
		editor.commit();
	}

	public String getFacebookText() {
		return mPrefs.getString(FACEBOOK_TEXT, "");
	}

	public void setFacebookText(String text) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(FACEBOOK_TEXT, text);
		editor.commit();
	}

	public String getReportMsg() {
		return mPrefs.getString(REPORT_MSG, "");
	}

	public void setReportMsg(String msg) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(REPORT_MSG, msg);
		editor.commit();
	}

	public Vector<Uri> getReportAttachments() {
		Vector<Uri> uriList = new Vector<Uri>();
		// Returns an empty Vector when nothing is stored or the stored text does not parse.
		String uriString = mPrefs.getString(REPORT_ATTACHMENTS, null);

		if (uriString != null) {
			try {
				JSONArray uriArray = new JSONArray(uriString);
				for (int i = 0; i < uriArray.length(); ++i)
					uriList.add(Uri.parse(uriArray.getString(i)));
			} catch (Exception e) {
				Log.e("Settings.getReportAttachments",
						"*** Attachments could not be parsed from prefs ***");
			}
		}

		return uriList;
	}

	public void setReportAttachments(Vector<Uri> attachments) {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Stored as strings: org.json cannot wrap a Uri, and would write it as null.
		JSONArray uriArray = new JSONArray();
		for (Uri uri : attachments)
			uriArray.put(uri.toString());
		editor.putString(REPORT_ATTACHMENTS, uriArray.toString());
		editor.commit();
	}

	public Uri getReportCurrentPhoto() {
		Uri cp = null;
		// An empty stored string stands for no current photo and gives null.
		String photoPath = mPrefs.getString(REPORT_CURRENT_PHOTO, "");
		if (photoPath.length() > 0)
			cp = Uri.parse(photoPath);
		return cp;
	}

	public void setReportCurrentPhoto(Uri currentPhoto) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(REPORT_CURRENT_PHOTO, currentPhoto.toString());
		editor.commit();
	}

	public void clearReport() {
		// The current photo is not cleared here, only the message and the attachment list.
		clearReportMsg();
		clearReportAttachments();
	}

	public void clearReportMsg() {
		setReportMsg("");
	}

	public void clearReportAttachments() {
		setReportAttachments(new Vector<Uri>());
	}

	public float getDensity() {
		return mDensity;
	}

	public boolean showBylineSource() {
		// Looked up by name, so the resource may be absent; only the exact string "true" turns the
		// byline on.
		int id = mContext.getResources().getIdentifier("show_article_byline_src", "string",
				"com.cyvivik.CapitalsKremlin");
		if (id == 0)
			return false;//default value
		
		return (mContext.getResources().getString(id).equals("true"));
	}

	static public boolean useC2DM() {
		// Build.VERSION.SDK is the API level as a string; level 8 and above returns true.
		Integer sdkInt = new Integer(Build.VERSION.SDK);
		return (sdkInt.intValue() >= 8);
	}

	public String getC2DMID() {
		return mPrefs.getString(PREF_C2DM_ID, "");
	}

	public void setC2DMID(String id) {
		SharedPreferences.Editor editor = mPrefs.edit();

		// A null id removes the stored id and does not re-register alerts.
		if (id != null) {
			editor.putString(PREF_C2DM_ID, id);
			// Committed first, so resetAlerts registers the new id.
			editor.commit();
			resetAlerts();
		} else
			editor.remove(PREF_C2DM_ID);

		editor.commit();
	}
	
	public boolean debugEnabled()
	{
		// Only the exact resource text "true" enables debug.
		return (mContext.getResources().getString(R.string.debug).equals("true"));
	}

	public Location getLocation() {
		// Without an enabled provider there is no location to know.
		return (mLocProvider == null) ? null : mLocMgr.getLastKnownLocation(mLocProvider);
	}

	public Thread getLoader() {
		return mLoader;
	}

	private Settings(Context context) {
		mContext = context;
	}

	private void initSettingsPrivate(final Handler h) {
		// Density is read first, then every resource list, then the location provider, and the
		// loader thread starts last, after all fields it reads are set.
		resetDensity();
		mPrefs = mContext.getSharedPreferences(mContext.getResources()
				.getString(R.string.prefs), Context.MODE_PRIVATE);
		String defaultSections = mContext.getResources().getString(
				R.string.default_cats, null);
		if (defaultSections != null) {
			mDefaultSections = defaultSections.split(",");
		}

		String defaultHiddenSections = mContext.getResources().getString(
				R.string.hidden_cats, null);
		if (defaultHiddenSections != null) {
			String[] hiddenCatsArray = defaultHiddenSections.split(",");
			mHiddenSectionList = Arrays.asList(hiddenCatsArray);
		}
		
		String landscapeSections = mContext.getResources().getString(
				R.string.landscape_cats, null);
		if (landscapeSections != null) {
			String[] ls = landscapeSections.split(",");
			mLandscapeSectionList = Arrays.asList(ls);
		}
		
		String portraitSections = mContext.getResources().getString(
				R.string.portrait_cats, null);
		if (portraitSections != null) {
			String[] ps = portraitSections.split(",");
			mPortraitSectionList = Arrays.asList(ps);
		}
		
		String terseSections = mContext.getResources().getString(
				R.string.terse_preview_cats, null);
		if (terseSections != null) {
			String[] ts = terseSections.split(",");
			mTersePreviewSectionList = Arrays.asList(ts);
		}
		
		String noTimeSections = mContext.getResources().getString(
				R.string.no_timestamp_cats, null);
		if (noTimeSections != null) {
			String[] nts = noTimeSections.split(",");
			mNoTimestampSectionList = Arrays.asList(nts);
		}
		
		String oneStorySections = mContext.getResources().getString(
				R.string.one_story_cats, null);
		if (oneStorySections != null) {
			String[] oss = oneStorySections.split(",");
			mOneStorySectionList = Arrays.asList(oss);
		}

		// Runs off the calling thread because both init paths block on a server request. mInit is
		// set and the handler is told under the class lock, so isInit() and initSettings() see the
		// result together with the message.
		Runnable loader = new Runnable() {
			// Style decides the request: list style uses the app load request, grouped style the
			// group category request.
			public void run() {
				int results;
				if (getSectionStyle() == CAT_FORMAT_LIST)
					results = initListSections();
				else
					results = initGroupedSections();

				// Runs even after a failed request, so stored preferences are still loaded.
				load();

				synchronized (Settings.class) {
					mInit = (results == NoticeServer.RESULT_SUCCESS);
					h.sendEmptyMessage(results);
				}

				// Runs after the handler is told, whether or not the load succeeded.
				resetAlerts();
			}
		};

		mLocMgr = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		// Coarse accuracy, low power and no cost; getBestProvider with true considers only enabled
		// providers.
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(false);
		mLocProvider = mLocMgr.getBestProvider(c, true);

		// The tag is handed to the ad library before the loader starts.
		AdWhirlUtil.setNNTag(getTag());

		mLoader = new Thread(loader);
		mLoader.start();
	}

	private void resetDensity() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			// Depends on an activity having been created; any failure is caught and the density
			// left unchanged.
			NNActivity.getLastCreated().getWindowManager()
					.getDefaultDisplay().getMetrics(metrics);
			
			mDensity = metrics.density;
		} catch (Exception e) {
			Log.i("Settings.initSettingsPrivate",
					"Trouble getting metrics - using default density");
		}
	}
	
	private int initListSections() {
		// Blocks on the server, which is why it runs only on the loader thread.
		NoticeServer.ServerResults initResults = NoticeServer.instance(
				mContext).sendRequest(
				NoticeServer.APP_LOAD_REQUEST + "1.2&os=Android&device="
						+ getDeviceToken(mContext));

		// The reply only has to parse as a JSON object; the sections come from the default list,
		// not from the reply.
		int results = initResults.resultCode;
		if (results == NoticeServer.RESULT_SUCCESS) {
			JSONObject data;
			try {
				data = new JSONObject(initResults.jsonData);
			} catch (Exception e) {
				data = null;
			}
			// sections are only set up when the server answer parses
			if (data != null) {
				try {
					mLoadedSections = mDefaultSections;
					if (mHiddenSectionList != null && mHiddenSectionList.size()> 0) {
						// Vector.remove drops the first match, so defaults US, World, Business
						// with World hidden give US, Business.
						Vector<String> loaded = new Vector<String>(Arrays.asList(mLoadedSections));
						for (int i = 0; i < mHiddenSectionList.size(); i++) {
							if (loaded.contains(mHiddenSectionList.get(i))) {
								loaded.remove(mHiddenSectionList.get(i));
							}
						}
						mLoadedSections = loaded.toArray(new String[loaded.size()]);
					}
				} catch (Exception e) {
					Log.w("initSettingsPrivate", "no categories from server");
				}
			}
		}
		return results;
	}
	
	private int initGroupedSections() {
		NoticeServer.ServerResults initResults = NoticeServer.instance(
				mContext).sendRequest(
				NoticeServer.GROUP_CAT_REQUEST + "version=1.2&os=Android&device="
						+ getDeviceToken(mContext));

		int results = initResults.resultCode;
		if (results == NoticeServer.RESULT_SUCCESS) {
			JSONObject data;
			try {
				data = new JSONObject(initResults.jsonData);
			} catch (Exception e) {
				data = null;
			}
			if (data != null) {
				try {
					// Set first as a fallback, then replaced by the names buildGroupTree()
					// collects.
					mLoadedSections = mDefaultSections;
					
					// Cleared because buildGroupTree() only appends to the buffer.
					mSectionBuffer.clear();
					mLoadedGroups = buildGroupTree(data);
					mLoadedSections = new String[mSectionBuffer.size()];
					mSectionBuffer.toArray(mLoadedSections);
					
					if (mHiddenSectionList != null && mHiddenSectionList.size()> 0) {
						Vector<String> loaded = new Vector<String>(Arrays.asList(mLoadedSections));
						for (int i = 0; i < mHiddenSectionList.size(); i++) {
							if (loaded.contains(mHiddenSectionList.get(i))) {
								loaded.remove(mHiddenSectionList.get(i));
							}
						}
						mLoadedSections = loaded.toArray(new String[loaded.size()]);
					}
				} catch (Exception e) {
					Log.w("initSettingsPrivate", "no categories from server");
				}
			}
		}
		
		return results;
	}

	public SectionList buildGroupTree(JSONObject j) {
		// Example: {"Categories": ["US", {"Sports": ["NFL", "NBA"]}]} gives a root named
		// Categories holding US and a Sports subtree holding NFL and NBA, and leaves US, NFL, NBA
		// in mSectionBuffer.
		SectionList list = new SectionList();

		try {
			Iterator keys = j.keys();
			while (keys.hasNext()) {
				String k = (String) keys.next();
				// Called for each key, so with several keys the list takes the last one's name
				// while collecting children from all of them.
				list.setName(k);
				JSONArray group = j.optJSONArray(k);
				if (group != null) {
					for (int i = 0; i < group.length(); ++i) {
						Object item = group.get(i);

						if (item instanceof JSONObject) {
							SectionList subList = buildGroupTree((JSONObject) item);
							// Empty subgroups are dropped from the tree.
							if (subList.size() > 0)
								list.addChild(subList);
						} else {
							list.addChild(item);
							// Non-object items are cast to String; any exception is logged by the
							// catch below and the children gathered so far are returned.
							mSectionBuffer.add((String) item);
						}
					}
				} else {
					Log.e("Settings.buildGroupTree", "NULL GROUP");
					// A key whose value is not an array ends the walk, returning what has been
					// built.
					return list;
				}
			}
		} catch (Exception x) {
			Log.e("Settings.buildGroupTree", x.toString());
		}

		return list;
	}

	class StrComp implements Comparator<String> {
		/**
		 * Plain natural ordering of strings.
		 */
		public int compare(String a, String b) {
			return a.compareTo(b);
		}
	}

	private boolean sameContents(String[] a, String[] b) {
		// Sorts copies, so the caller's arrays keep their order; equality ignores order but counts
		// duplicates.
		a = a.clone();
		b = b.clone();
		StrComp sc = new StrComp();
		Arrays.sort(a, sc);
		Arrays.sort(b, sc);
		return Arrays.equals(a, b);
	}

	private synchronized void load() {
		// On first run, every section named in default_sections_off is stored as disabled before
		// anything reads the flags.
		if (getFirstTime()) {
			// switch off the sections that are disabled by default
			String[] disabledSections = mContext.getResources()
					.getString(R.string.default_sections_off).split(",");
			for (int i = 0; i < disabledSections.length; ++i) {
				setSectionEnabledPrivate(disabledSections[i], false);
			}
		}

		mThumbnails = mPrefs.getBoolean(PREF_THUMB, true);
		// The default of 5 gives a font multiplier of exactly 1.0 before density scaling.
		mFontSize = mPrefs.getInt(PREF_FONT_SIZE, 5);

		try {
			mSections.clear();
			JSONArray jSections = null;
			String sectionString = mPrefs.getString("sections", null);
			// The stored order is a JSON array string under "sections", written by saveSections().
			if (sectionString != null && sectionString.length() > 0) {
				jSections = new JSONArray(sectionString);
				for (int i = 0; i < jSections.length(); ++i) {
					mSections.add(jSections.getString(i));
				}
			}

			boolean reload = false;

			// The stored order is kept only when it exists and holds the same names as the loaded
			// sections.
			if (jSections == null || jSections.length() == 0 || sectionsChanged(jSections)) {
				reload = true;
			}

			if (reload) {
				mSections.clear();
				// The loaded order replaces the stored one; in list style sortSections() does
				// nothing, so this order is not saved here.
				for (int i = 0; i < mLoadedSections.length; ++i) {
					String s = mLoadedSections[i];
					mSections.add(s);
				}
				
				sortSections();
			}
		} catch (Exception e) {
			Log.e("notice news", "Problem comparing sections on load");
		}

		// Always bumps the timestamp, even when the section comparison failed.
		setLastModified();
	}

	private boolean sectionsChanged(JSONArray jSections) {
		boolean result = false;

		if (mLoadedSections != null) {
			// Returns false when mLoadedSections was never set. Otherwise, stored [US, World]
			// against loaded [US, Tech] has the same length, but Tech is missing from mSections,
			// so this returns true.
			if (mLoadedSections.length != jSections.length()) {
				result = true;
			} else {
				try {
					for (int i=0; i<mLoadedSections.length; i++) {
						if (!mSections.contains(mLoadedSections[i])) {
							return true;
						}
					}
				} catch (Exception e) {
					Log.e("sectionsChanged", "Problem comparing sections to loaded values");
					result = true;
				}
			}
		}

		return result;
	}
	
	private void saveSections() {
		SharedPreferences.Editor editor = mPrefs.edit();
		String saveString = "[";
		// Writes as many entries of mSections as mLoadedSections has; sections US and World give
		// ["US","World"].
		for (int j=0; j<mLoadedSections.length; j++) {
			saveString += "\"" + mSections.get(j) + "\",";
		}
		// Cuts the trailing comma before the closing bracket.
		saveString = saveString.substring(0, saveString.length() - 1);
		saveString += "]";
		editor.putString("sections", saveString);
		editor.commit();
	}

	private void setLastModified() {
		mLastModified = new Date();
	}

	public void resetAlerts() {
		String deviceID;
		int type;

		// A stored push id is preferred, URL-encoded, and sent with type 3; otherwise the device
		// token is sent with type 1.
		if (useC2DM() && getC2DMID().length() > 0) {
			deviceID = URLEncoder.encode(getC2DMID());
			type = 3;
		} else {
			deviceID = getDeviceToken(mContext);
			type = 1;
		}

		// With both alerts and widget off, the server gets an empty category list and the alert
		// service is stopped.
		if (!getAlertsEnabled() && !getWidgetEnabled()) {
			Log.e("Settings.resetAlerts", "\n\n\n\nALERTS OFF\n\n\n\n");
			String request = NoticeServer.REG_ALERT_REQUEST + "?type=" + type +
					"&device=" + deviceID +
					"&cat=";
			
			NoticeServer.instance(mContext).sendRequestAsync(request, null);

			mContext.stopService(new Intent(mContext, AlertService.class));
		} else {
			Log.e("Settings.resetAlerts", "\n\n\n\nALERTS ON\n\n\n\n");
			// The alert_cats resource, when not empty, overrides the user's enabled sections.
			String cats = mContext.getResources().getString(R.string.alert_cats, "");
			if (cats.length() == 0)
				cats = getSectionString();

			// Example: US and Tech enabled, World disabled gives "US,Tech", sent encoded as
			// "US%2CTech".
			String request = NoticeServer.REG_ALERT_REQUEST + "?type=" + type +
					"&device=" + deviceID + 
					"&cat=" + URLEncoder.encode(cats);
			
			NoticeServer.instance(mContext).sendRequestAsync(request, null);

			mContext.startService(new Intent(mContext, AlertService.class));
		}
	}
	
	private String getSectionString() {
		// Joins enabled sections in their current order with commas and no spaces; returns "" when
		// none is enabled.
		String sectionString = "";
		Vector<String> sections = getSectionList();
		for (int i = 0; i < sections.size(); ++i) {
			String s = sections.get(i) ;
			if (getSectionEnabled(s)) {
				if (sectionString.length() > 0)
					sectionString += ",";
				sectionString += s;
			}
		}
		
		return sectionString;
	}

	/**
	 * The section name is itself the preference key, so it shares the key space with every other
	 * preference in the file.
	 */
	private void setSectionEnabledPrivate(String section, boolean on) {
		setLastModified();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(section, on);
		editor.commit();
	}

	private void sortSections() {
		// Sorting and saving happen for any cat_style other than exactly "list".
		if (!mContext.getResources().getString(R.string.cat_style)
				.equals("list")) {
			Collections.sort(mSections, mSectionComparator);
			saveSections();
		}
	}
}
