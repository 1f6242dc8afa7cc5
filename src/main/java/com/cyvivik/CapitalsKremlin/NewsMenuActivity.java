/*
 * Main news screen that lists a preview for each enabled section. Its setup runs in init, which
 * NNActivity calls once settings are ready: it wires the about and refresh buttons and loads data
 * if the settings changed. loadData calls refreshData when no previews are loaded; the fetch's
 * success callback runs loadData again, which rebuilds the list from the cached previews. Both
 * methods are synchronized on the activity and check isDead, so a paused screen stops its work.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.CatPreview;
import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.SectionData;
import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class NewsMenuActivity extends NNActivity {
    private NewsData mNewsData;
    private CatAdapter mCatAdapter;
    private LayoutInflater mInflater;
    private ListView mCatList;
    private Vector<SectionData> mCatVector = new Vector<SectionData>();
    private Handler mHandler = new Handler();
    /**
     * Compared with the settings' last-modified date in init; loadData copies that date here, so
     * unchanged settings do not trigger a reload.
     */
    private Date mLastSettingsModified = new Date();
    /**
     * 12-hour time with the AM/PM marker directly after the minutes, as in 09:05PM.
     */
    private SimpleDateFormat mUpdateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mmaa");
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CatPreview.init(this);
        setContentView(R.layout.news_menu);
        // With use_header_img set to "true", the header image replaces the text title.
        if(getResources().getString(R.string.use_header_img).equals("true")) {
            ImageView logo = (ImageView)findViewById(R.id.main_title_img);
            logo.setVisibility(View.VISIBLE);
            TextView title = (TextView)findViewById(R.id.main_title);
            title.setVisibility(View.GONE);
        }
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
    public void onStart() {
        super.onStart();
    }
    
    public void onResume() {
        super.onResume();
        TabMenuBar menu = (TabMenuBar) findViewById(R.id.news_menu_bar);
        // Runs after super.onResume, so the tab is checked whether or not settings are still
        // loading.
        menu.setChecked(TabMenuBar.Tabs.NEWS_MENU_TAB);
    }
            
    protected void init() {
        super.init();
        
        // Ads are set up only for the portrait standard slot.
        if(fillStandardAdPosition())
            initAd();
        
        mNewsData = NewsData.instance();
        mCatList = (ListView) findViewById(R.id.cat_list);
        
        // The adapter wraps mCatVector, so loadData changes that vector in place and then calls
        // notifyDataSetChanged.
        mCatAdapter = new CatAdapter(this, mCatVector);
        mCatList.setAdapter(mCatAdapter); 
                        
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
                                        
        // The date field starts at construction time, so the first init loads unless the settings
        // report that same instant.
        if(!mSettings.getLastModified().equals(mLastSettingsModified))
            loadData();
        
        // Force a layout pass on the main view
        findViewById(R.id.notice_news_main).getParent().requestLayout();
    }
    
    private synchronized void loadData() {
        mLastSettingsModified = mSettings.getLastModified();
        // Load the previews if they have not been loaded yet
        
        if(!mNewsData.getSectionPreviewsLoaded())
            refreshData();
        
        // Rebuild the category list from the cached previews
        if(mNewsData.getSectionPreviewsCached()) {
            // If refreshData has just started a fetch, its success callback runs loadData again to
            // rebuild with the fresh previews.
            startProgress(getResources().getString(R.string.label_loading),null);
            mCatVector.clear();
            
            // Sections keep the settings' order; disabled ones are skipped.
            String[] sectionList = mSettings.getSections();
            for(int i = 0; i < sectionList.length; i++) {
                // If the activity pauses mid-build, the list is left partial and not refreshed.
                if(isDead()) {
                    stopProgress();
                    return;
                }
                
                if(mSettings.getSectionEnabled(sectionList[i]))
                    mCatVector.add(mNewsData.getSectionPreviews(sectionList[i]));
            }
            
            mCatAdapter.notifyDataSetChanged();
            stopProgress();
            
            // The welcome dialog is checked after each rebuild but shows only once; see
            // checkForFirstTime.
            checkForFirstTime();
        } 
        
        if(!isDead()) {
	        View mainView = findViewById(R.id.notice_news_main);
	        mainView.invalidate();
        
	        if(!isDead())
	        	refreshUpdateTime();
        }
    }
    
    private synchronized void refreshData() {
        // With no enabled section nothing is fetched; the dialog's OK sends the user to the screen
        // that enables categories.
        if(mSettings.getEnabledSections().length == 0) {
            showDialog(
                getResources().getString(R.string.no_cat_title),
                getResources().getString(R.string.no_cat_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Send the user to enable a category
                        Intent i;
                        if(getResources().getString(R.string.cat_style).equals("list"))
                            i = new Intent(NewsMenuActivity.this, CustomizeActivity.class);
                        else 
                            i = new Intent(NewsMenuActivity.this, AddCatActivity.class);
                        startActivity(i);
                    }
                }
            );
        } else {            
            // Balanced by the stopProgress calls in the handler below.
            startProgress(getResources().getString(R.string.label_loading),null);
            mNewsData.loadPreviews(new Handler() {
                public void handleMessage(Message msg) {
                	synchronized(NewsMenuActivity.this) {
	                	if(!isDead()) {
	                		super.handleMessage(msg);
	                		// Success rebuilds the list from the new previews, and no data just ends
	                		// the progress. Any other value shows a connection alert whose retry
	                		// repeats this refresh.
	                		if(msg.what == NoticeServer.RESULT_SUCCESS) {
				                loadData();
	                		}
	                		else if(msg.what == NoticeServer.RESULT_FAILURE_NO_DATA) {
	                			stopProgress();
	                			return;
	                		}
				            else {
				                showConnectionAlert(new DialogInterface.OnClickListener(){
				                    public void onClick(DialogInterface arg0,int arg1) {
				                        refreshData();
				                    }
				                });
				            }
				            // Closes the progress opened by this refresh. After success, loadData
				            // opened and closed its own progress; after failure, showAlert already
				            // reset the count to zero, so this does nothing.
				            stopProgress();
	                	}
                	}
                }
            });
        }
    }
    
    private void refreshUpdateTime() { 
        TextView updateTime = (TextView) findViewById(R.id.sub_title);
        Date d = new Date();
        String time = getResources().getString(R.string.label_updated) + 
            " - " + 
            mUpdateFormat.format(d);
        // Shows the label, " - " and the current time, not the time the previews were fetched.
        updateTime.setText(time);
    }
    
    private void checkForFirstTime() {
        if(getResources().getString(R.string.show_alerts).equals("true") && 
           mSettings.getFirstTime()) 
        {
            // Cleared before the dialog shows, so the welcome appears once even if it is dismissed
            // without a choice.
            mSettings.setFirstTime(false);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button turns alerts on. "Later" leaves the alert setting
                    // unchanged.
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        mSettings.setAlertsEnabled(true);
                    }
                }
            };

            AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
            .setTitle(getResources().getString(R.string.alert_welcome) + " " + 
                  getResources().getString(R.string.app_name) + "!")
            .setMessage(getResources().getString(R.string.alertonce_message))
            .setPositiveButton(getResources().getString(R.string.alert_enable_alerts), listener)
            .setNegativeButton(getResources().getString(R.string.alert_later), listener);

            dlg.show();
        }
    }
    
    class CatAdapter extends ArrayAdapter<SectionData> { 
        private View[] mChildViews = new View[100];
        
        public CatAdapter(Context c, List<SectionData> sections) {
            super(c, R.layout.cat_preview, sections);
        }
        
        public View getChildView(int position) {
            return mChildViews[position];
        }
        
        /**
         * Reuses convertView when the list supplies one; otherwise it inflates a CatPreview
         * without attaching it, since the ListView adds it itself.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CatPreview cat = null;
            try {
                if(convertView != null)
                    cat = (CatPreview) convertView;
                else {         
                    cat = (CatPreview) mInflater.inflate(R.layout.cat_preview, mCatList, false);
                }
                
                cat.setDrawingCacheEnabled(true);
                
                // position indexes mCatVector, which is also the adapter's backing list.
                SectionData sd = mCatVector.get(position);
                cat.load(sd);
            } catch(Exception x) {
                x.printStackTrace();
            }
            
            return cat;
        } 
    }
}
