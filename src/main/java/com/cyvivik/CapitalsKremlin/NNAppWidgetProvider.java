/*
 * Home screen widget that shows the last stored story headline and opens ReaderActivity on that
 * story when tapped. Widget updates and NNApplication.setLastStory both go through refreshData,
 * which reads the saved story from preferences. Enabling and disabling the widget record that
 * state in Settings once settings load.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.Settings;

public class NNAppWidgetProvider extends AppWidgetProvider {
    private final static String TAG = "NNAppWidgetProvider";
    /**
     * Set on each construction, so it holds the most recently created provider.
     */
    public static NNAppWidgetProvider mInstance;
    private int mTestCount = 0;

    public NNAppWidgetProvider() {
        mInstance = this;
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager wm, int[] appWidgetIds) {
        refreshData(c);
    }
    
    @Override
    public void onDeleted(Context c, int[] appWidgetIds) {
    }
    
    @Override
    public void onEnabled(Context c) {
        // The widget flag is written only if settings load successfully.
        final Settings s = Settings.create(c);
        Settings.initSettings(c, new Handler(){
            public void handleMessage(Message m) {
                if(m.what == NoticeServer.RESULT_SUCCESS)
                    s.setWidgetEnabled(true);
            }
        });
    }
    
    @Override
    public void onDisabled(Context c) {
        // Mirrors onEnabled: the flag is cleared only when settings load successfully.
        final Settings s = Settings.create(c);
        Settings.initSettings(c, new Handler(){
            public void handleMessage(Message m) {
                if(m.what == NoticeServer.RESULT_SUCCESS)
                    s.setWidgetEnabled(false);
            }
        });
    }
    
    static void refreshData(Context c) {
        ComponentName name = new ComponentName(c, NNAppWidgetProvider.class);
        
        AppWidgetManager wm = AppWidgetManager.getInstance(c);
        int[] appWidgetIds = wm.getAppWidgetIds(name);
    
        long storyID = NNApplication.getLastStoryID(c);
        String headline = NNApplication.getLastStoryHeadline(c);
        // -1 is what getLastStoryID returns when no ID has been saved; in that case nothing is
        // drawn, and existing widgets keep their previous content.
        if(storyID == -1 || headline == null)
            return;
        
        
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
    
            Intent readerActivity = new Intent(c, ReaderActivity.class);
            // Unique data URI so each intent is distinct
            readerActivity.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
            readerActivity.putExtra(ReaderActivity.STORY_ID_EXTRA, storyID);
            readerActivity.putExtra(ReaderActivity.SOURCE_ID_EXTRA, ReaderActivity.SOURCE_ID_WIDGET);
    
            // Request code and flags are both 0, so it is the distinct data URI that keeps each
            // click intent from matching an earlier pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, readerActivity, 0);
    
            RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.nn_appwidget);
            views.setOnClickPendingIntent(R.id.widget, pendingIntent);
            views.setTextViewText(R.id.widget_headline, headline);
    
            // Every widget instance gets the same headline and target story.
            wm.updateAppWidget(appWidgetId, views);
        }
    }
}
