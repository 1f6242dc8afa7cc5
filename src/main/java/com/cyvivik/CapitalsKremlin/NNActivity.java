/*
 * Base activity for the app's screens, sharing settings startup, progress and dialog handling.
 * Each resume marks the activity live and most recently selected, then initSettings loads the
 * shared Settings (asynchronously when they are not ready) and calls the overridable init once
 * they are. startProgress and stopProgress count nested calls over one shared dialog. onPause
 * clears that dialog and marks the activity dead, so late handler results are ignored. Dialogs are
 * built on the last selected activity.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.AdView;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.Settings;

import java.util.HashMap;

public class NNActivity extends Activity {

    /**
     * Values for mAdPosition; fillBottomAdPosition and fillListAdPosition read them to decide
     * where an ad goes.
     */
    static public final int VAR_AD_POSITION_BOTTOM = 1;
    static public final int VAR_AD_POSITION_LIST = 2;

    private static HashMap<Class,Activity> mActive = new HashMap<Class,Activity>();
    private static NNActivity mLastCreated = null;
    private static NNActivity mLastSelected = null;
    /**
     * Alert most recently shown by showAlert in any instance; a new alert cancels it if it is
     * still showing.
     */
    private static AlertDialog mLastDlg = null;
    
    private AdView mAdView;

    protected boolean mInit = false;
    protected Settings mSettings = null;
    protected boolean mAdFailed = false;
    /**
     * Depth of nested startProgress calls sharing the single mProgDlg; the dialog closes only when
     * this count falls back to zero.
     */
    int mProgCount = 0;
    private ProgressDialog mProgDlg;
    private DialogInterface.OnClickListener mQuitListener;
    private String mTextInput;
    /**
     * True from onPause until the next onResume; asynchronous handlers check it so they do not
     * touch a paused screen.
     */
    private boolean mDead = false;
    private int mAdPosition = VAR_AD_POSITION_BOTTOM;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before any setContentView, which subclasses call after this super.onCreate
        // returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        mAdPosition = VAR_AD_POSITION_BOTTOM;
        
        synchronized(NNActivity.class) {
            mLastCreated = this;
        }
        
        // The Quit button of showAlert finishes this activity, even when the alert itself is
        // attached to another, more recently selected activity.
        mQuitListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dlg, int which) {
                NNActivity.this.finish();
            }
        };
    }

    public void onStart() {
        super.onStart();
        String titleFont = getString(R.string.title_font);
        // An empty title_font resource keeps the default title font; otherwise the named file is
        // loaded from assets/fonts/.
        if(titleFont.length() > 0) {
            TextView mainTitle = (TextView) findViewById(R.id.main_title);
            if(mainTitle != null) {
                Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + titleFont);
                mainTitle.setTypeface(face);
            }
        }
    }
    
    public void onResume() {
        // The activity is marked live and selected before initSettings, so its handler callbacks
        // are accepted and any alert it raises is built on this activity.
        setDead(false);
        Log.i("NNAcivity.onResume", "superclass inits");
        synchronized(NNActivity.class) {
            mLastSelected = this;
        }
        initSettings();
        super.onResume();
    }
    
    public void onPause() {
        Log.i("NNAcivity.onPause", "superclass cleanup");
        // Clears the whole progress stack, whatever its depth, before handlers start ignoring
        // callbacks.
        clearProgress();
        setDead(true);
        super.onPause();
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
        
    public synchronized void setDead(boolean dead) {
        mDead = dead;
    }
    
    public synchronized boolean isDead() {
        return mDead;
    }
    
    /**
     * Falls back to the last created activity when none has been resumed yet.
     */
    public static synchronized NNActivity getLastSelected() {
        return mLastSelected != null ? mLastSelected : mLastCreated; 
    }
    
    public static synchronized NNActivity getLastCreated() {
        return mLastCreated;
    }
            
    public synchronized void startProgress(String title, String msg) {
        startProgress(title, msg, false);
    }
    
    /**
     * Reuses an open dialog by retitling it. For example, two starts give a count of 2; one
     * stopProgress leaves 1 with the dialog still up, and a second stopProgress closes it.
     */
    public synchronized void startProgress(String title, String msg, boolean cancelable) {
        if(mProgDlg != null) {
            mProgDlg.setTitle(title);
            mProgDlg.setMessage(msg);
        } else {
            mProgDlg = ProgressDialog.show(this, title, msg, true, cancelable);
        }
        mProgCount++;
    }
    
    public synchronized void stopProgress() {
        if(mProgCount > 0)
            mProgCount--;
        if(mProgCount == 0 && mProgDlg != null) {
            mProgDlg.cancel();
            mProgDlg = null;
        }
    }
    
    public synchronized void clearProgress() {
        mProgCount = 0;
        if(mProgDlg != null) 
            mProgDlg.cancel();
        mProgDlg = null;
    }
    
    public synchronized boolean inProgress() {
        return mProgCount > 0;
    }
    
    public synchronized void addProgressListener(DialogInterface.OnDismissListener l) {
        // With nothing in progress, the listener fires at once with a null dialog; otherwise it is
        // set on the current dialog, replacing any listener set before.
        if(mProgCount == 0)
            l.onDismiss(null);
        else 
            mProgDlg.setOnDismissListener(l);
    }
    
    public void showAlert(String title, String message, DialogInterface.OnClickListener retry) {
    	synchronized(this) {
    		// Progress is dropped entirely because the alert replaces it; a caller that stops
    		// progress afterwards finds the count at zero and changes nothing.
    		stopProgress();
	        mProgCount = 0;
	        AlertDialog.Builder dlg = new AlertDialog.Builder(getLastSelected())
	            .setTitle(title)
	            .setMessage(message)
	            .setNegativeButton(
	                    getResources().getString(R.string.alert_quit), 
	                    mQuitListener);
	        if(retry != null)
	            dlg.setPositiveButton(
	                    getResources().getString(R.string.alert_retry), 
	                    retry);
	        AlertDialog d = dlg.create();
	        // Keeps at most one showAlert dialog on screen across all NNActivity instances.
	        if(mLastDlg != null && mLastDlg.isShowing())
	            mLastDlg.cancel();
	        mLastDlg = d;
	        d.show();
    	}
    }
    
    public void showConnectionAlert(DialogInterface.OnClickListener retry) {
        showAlert(getResources().getString(R.string.error_connection),
        		"There seems to be a problem connecting to the Server.", retry);
    }
    
    public void showDialog(String title, String msg) {
        showDialog(title, msg, null);
    }
    
    public void showDialog(String title, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getLastSelected())
        .setTitle(title)
        .setMessage(msg)
        .setNegativeButton(
                getResources().getString(R.string.button_ok), 
                listener);
        dlg.show(); 
    }
    
    public String getTextInput() {
        return mTextInput;
    }
    
    public void showTextInputDlg(
        String title, String msg, 
        final DialogInterface.OnClickListener okListener, 
        final DialogInterface.OnClickListener cancelListener) 
    {
        final EditText textInput = new EditText(this);
        
        // The typed text is stored before the caller's listener runs, so that listener can read it
        // through getTextInput.
        DialogInterface.OnClickListener innerOKListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mTextInput = textInput.getText().toString();
                if(okListener != null)
                    okListener.onClick(dialog, which);
            }
        };
        
        DialogInterface.OnClickListener innerCancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mTextInput = "";
                if(cancelListener != null)
                    cancelListener.onClick(dialog, which);
            }
        };
        
        AlertDialog.Builder dlg = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setView(textInput)
            .setCancelable(false)
            .setPositiveButton("OK", innerOKListener)
            .setNegativeButton("Cancel", innerCancelListener);
        
        dlg.show();
    }
    
    public boolean isAdFeaturePresent() {
        String adFeature = getResources().getString(R.string.show_ads);
        // Feature flags are string resources; only the exact text "true" enables them, so "True"
        // counts as off.
        return adFeature.equals("true");
    }
    
    public boolean fillStandardAdPosition() {
        return 
            isAdFeaturePresent() &&
            this.getResources().getConfiguration().orientation == 
                Configuration.ORIENTATION_PORTRAIT;
    }
    
    public boolean fillBottomAdPosition() {
        // A menu-style news tab also selects the bottom slot. With mAdPosition at
        // VAR_AD_POSITION_LIST and news_tab "menu", a portrait screen still gets the bottom ad.
        return 
            isAdFeaturePresent() &&
            (mAdPosition == VAR_AD_POSITION_BOTTOM ||
             getResources().getString(R.string.news_tab).equals("menu")) &&
            this.getResources().getConfiguration().orientation == 
                Configuration.ORIENTATION_PORTRAIT;
    }
        
    public boolean fillListAdPosition() {
        // Unlike the bottom slot, the list slot has no orientation check and needs news_tab to
        // read "default".
        return 
            isAdFeaturePresent() &&
            mAdPosition == VAR_AD_POSITION_LIST &&
            getResources().getString(R.string.news_tab).equals("default");
    }
    
    public boolean isThumbnailFeaturePresent() {
        String f = getResources().getString(R.string.show_thumbnails);
        return f.equals("true");
    }
    
    public boolean isRelatedFeaturePresent() {
        String f = getResources().getString(R.string.related_feature);
        return f.equals("true");
    }
    
    public boolean isShareFeaturePresent() {
        String f = getResources().getString(R.string.share_feature);
        return f.equals("true");
    }
    
    public boolean isReaderTitlePresent() {
        String val = getResources().getString(R.string.reader_title);
        return val.equals("true");
    }
    
    public boolean areReaderWebControlsPresent() {
    	String val = getResources().getString(R.string.reader_web_controls);
        return val.equals("true");
    }
        
    public void initSettings() {
        // mInit stays true once init has run, so later resumes skip the whole load.
        if(!mInit) {
            // This start is balanced by the stopProgress in the handler or in the synchronous
            // branch below.
            startProgress(getResources().getString(R.string.label_loading), null);
            if(!Settings.isInit()) {
                // The Handler is created on the thread calling initSettings (the main thread when
                // reached from onResume or the retry button), so its callback runs there.
                mSettings = Settings.initSettings(getApplicationContext(), 
                    new Handler() {
                        public void handleMessage(Message m) {
                        	synchronized(NNActivity.this) {
        	                    if(!isDead()) {
        	                        // Any value but RESULT_SUCCESS shows the connection
        	                        // alert, and its retry calls initSettings again, starting a
        	                        // new progress.
        	                        if(m.what == NoticeServer.RESULT_SUCCESS)
        	                            init();
        	                        else {
        	                            showConnectionAlert(new DialogInterface.OnClickListener(){
        	                                public void onClick(DialogInterface arg0,int arg1) {
        	                                    Log.i("NNActivity.initSettings","**** Retrying initSettings ****");
        	                                    initSettings();
        	                                }
        	                            });
        	                        }
        	                        // On failure, showAlert has already zeroed the count, so this
        	                        // stop only matters after success.
        	                        stopProgress();
        	                    }
                        	}
                        }
                    }
                );
            } else {
                mSettings = Settings.instance();
                init();
                stopProgress();
            }
        }
    }
    
    protected void init() {
        mInit = true;
    }
    
    protected void initAd() {
        if(isAdFeaturePresent()) {
            // The layout must hold an AdView with id advertisement whenever the show_ads flag is
            // on.
            mAdView = (AdView) findViewById(R.id.advertisement);
            mAdView.initAd(this);
        }
    }

}
