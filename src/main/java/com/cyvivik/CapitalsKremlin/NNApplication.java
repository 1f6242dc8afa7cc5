/*
 * Application object that starts C2DM registration and creates the shared Settings and NewsData at
 * process start. It also stores the last story's ID and headline in private preferences named by
 * the prefs resource, and pushes each change to the home screen widget.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.Settings;

public class NNApplication extends Application {
    
    static public NNApplication mInstance;
    
    public static final String
        PREF_LAST_STORY_ID = "last_story_id",
        PREF_LAST_STORY_HEADLINE = "last_story_headline";
    
    private Settings mSettings;
    private NewsData mNewsData;
    
    public void onCreate() {
        super.onCreate();        
        registerC2DM();
        mSettings = Settings.create(this);
        mNewsData = NewsData.create(this);
    }
    
    public void onTerminate() {
        super.onTerminate();     
    }
    
    static public void setLastStory(Context c, long id, String headline) {
        SharedPreferences prefs = c.getSharedPreferences(c.getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putLong(PREF_LAST_STORY_ID, id);        
        editor.putString(PREF_LAST_STORY_HEADLINE, headline);
        // Committed synchronously before the widget refresh, so refreshData reads the new values.
        editor.commit();
        NNAppWidgetProvider.refreshData(c);
    }
    
    static public long getLastStoryID(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(c.getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        // -1 means no story has been saved; refreshData skips drawing in that case.
        return prefs.getLong(PREF_LAST_STORY_ID, -1);
    }
    
    static public String getLastStoryHeadline(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(c.getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        // A missing headline reads as "Loading..." rather than null.
        return prefs.getString(PREF_LAST_STORY_HEADLINE, "Loading...");
    }
         
    private void registerC2DM() {
        try {
            // Nothing happens when Settings.useC2DM returns false.
            if(Settings.useC2DM()) {
                SharedPreferences prefs = this.getSharedPreferences(this.getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
                // A stored registration ID means registration already happened, so it is not
                // requested again.
                String id = prefs.getString(Settings.PREF_C2DM_ID, null);
    
                if (id == null) //Only register if we haven't already
                    C2DMessaging.register(this, "c2dm-sender@mail.example");
            }
        } catch(Exception x) {
            // Any registration error is logged and swallowed, so application startup continues.
            Log.e("NNApplication.registerC2DM","REGISTRATION FAILED",x);
        }
    }
    
    @SuppressWarnings("unused")
    private void unregisterC2DM() {
        try {
            if(Settings.useC2DM()) {
                SharedPreferences prefs = this.getSharedPreferences(this.getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Removing the stored ID first lets a later registerC2DM register again.
                editor.remove(Settings.PREF_C2DM_ID);
                editor.commit();
                
                C2DMessaging.unregister(this);
            }
        } catch(Exception x) {
            Log.e("NNApplication.registerC2DM","UNREGISTRATION FAILED",x);
        }
    }
}
