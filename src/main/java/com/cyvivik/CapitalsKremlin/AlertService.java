/*
 * Turns news alerts into status-bar notifications and a toast, and records the newest one as the
 * app's last story. When Settings.useC2DM() is true, each start carries one pushed alert as JSON,
 * which is wrapped into an {"alerts": [...]} object and processed, and then the service stops.
 * Otherwise each start polls the server; the reply lands in mHandler, which processes a successful
 * result and always arms an elapsed-time alarm mAlertIntervalSec ahead. processAlertList parses
 * the reply into mAlertList, which setLastStory and sendAlert then read in that order.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service to control alert process.
 * 
 */
public class AlertService extends Service {

	public static final String ALERT_PAYLOAD_EXTRA	= "alert_payload";

	private static final int FIRST_ALERT_TIME = 20;
	/**
	 * Poll period in seconds; onCreate replaces the 600 default with the alert_interval_sec
	 * resource, which must parse as an integer or onCreate throws.
	 */
	private int mAlertIntervalSec = 600;
	
    private SharedPreferences mPrefs;

    private Handler mHandler;
	/**
	 * One broadcast PendingIntent with request code 0 and a fixed action, so each scheduleAlert
	 * call replaces the previous alarm rather than adding another.
	 */
	private PendingIntent mAlarmIntent;
	private AlarmManager mAlarmManager;
	
	/**
	 * Shared by processAlertList, setLastStory and sendAlert; it is null after a parse failure,
	 * and both readers return early when it is null or empty.
	 */
	private JSONArray mAlertList = null;
	
	@Override
	public void onCreate() {
        mPrefs = getSharedPreferences(getResources().getString(R.string.prefs), 
        		Context.MODE_PRIVATE);

        mAlertIntervalSec = Integer.parseInt(getResources().getString(R.string.alert_interval_sec));

		// Handles poll replies: on RESULT_SUCCESS the data holds the alerts JSON. The next alarm
		// is scheduled whatever the result, so polling continues after failures.
		mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                Bundle b = msg.getData();
                int resultCode = b.getInt(NoticeServer.RESULT_CODE_KEY);
                String results = b.getString(NoticeServer.DATA_KEY);
                
                if (resultCode == NoticeServer.RESULT_SUCCESS) {
                	processAlertList(results);
                }

                scheduleAlert(mAlertIntervalSec);                
            }
        };

		mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

		//setup pending intent for alarms
        String alarmAction = getResources().getString(R.string.alert_alarm);
        Intent updateIntent = new Intent(alarmAction);
        mAlarmIntent = PendingIntent.getBroadcast(this, 0, updateIntent, 0);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startID) 
	{
		Log.e("AlertService.onStart", "\n\n\n");
		
		if (Settings.useC2DM()) 
		{
			// A null intent carries no payload to process, so the service stops at once.
			if (intent == null) {
				stopSelf();
			}
			else 
			{
				String alertData = intent.getStringExtra(ALERT_PAYLOAD_EXTRA);
				if (alertData == null) {
					Log.e("AlertService.start", "\n\n\nNO ALERT DATA TO PROCESS\n\n\n");
					stopSelf();
				}
				else {
					try {
						//fake up a list from this one alert
						JSONArray list = new JSONArray();
						list.put(new JSONObject(alertData));
						JSONObject obj = new JSONObject();
						obj.put("alerts", list);
						
						processAlertList(obj.toString());
					}
					catch(Exception x) {
						Log.e("AlertService.start", "\n\n\nPROBLEM PROCESSING C2DM ALERT DATA\n\n\n", x);
					}
					
					stopSelf();
				}
			}
		}
		else {
			//fetch alerts from the server in non C2DM mode
			fetchAlerts();
		}
	}

	@Override
	public void onDestroy() {
		Log.e("AlertService.onDestroy", "\n\n\n");
		super.onDestroy();
	}
	
	private void processAlertList(String alerts)
	{
		Log.i("AlertService.processAlertList",
				"\n\n" + alerts + "\n\n");
		
		try {
			// Any failure here, from the JSON parse or from setLastStory, clears mAlertList;
			// sendAlert catches its own errors, so they do not reach this block.
			mAlertList = (new JSONObject(alerts)).getJSONArray("alerts");
			setLastStory();
			sendAlert();
		}
		catch (Exception e) {
			Log.e("alert handler","Error unpacking alerts");
			mAlertList = null;
		}
		
	}
	
	private void scheduleAlert(int sec) 
	{
		// Uses time elapsed since boot, which keeps counting during sleep, and wakes the device;
		// sec * 1000 is int arithmetic, so 600 gives 600000 ms and values above about 2147483
		// seconds overflow.
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		    SystemClock.elapsedRealtime() + (sec * 1000),
		    mAlarmIntent);
	}
	
	private void setLastStory()
	{
		if (mAlertList == null || mAlertList.length() == 0) {
			return;
		}
    	
    	// These defaults are stored when the first alert lacks story_id or alert, so a last story
    	// is still recorded.
    	long storyID = -1;
    	String headline = "Loading...";
    	
    	try {
			storyID = mAlertList.getJSONObject(0).getLong("story_id");
	    	headline = mAlertList.getJSONObject(0).getString("alert");
    	}
    	catch(Exception e) {
    		Log.e("AlertService.setLastStory", "Problem parsing json");
    	}
		
		NNApplication.setLastStory(getApplicationContext(), storyID, headline); 
	}
	
	private void sendAlert()
	{
        // Nothing is shown unless the alerts_enabled preference is true; setLastStory has already
        // run by this point, so the last story is recorded even with alerts off.
        if (mPrefs == null || !mPrefs.getBoolean("alerts_enabled", false))
        {
        	return;
        }
        
        if (mAlertList == null || mAlertList.length() == 0) {
        	return;
        }

		try
		{
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    
            //set up the intent that will be fired when the user
            //taps the notification
            Context mainContext = AlertService.this.getApplicationContext();
            PendingIntent contentIntent;

            final String alertTitle = getResources().getString(R.string.alert_title);
            
            //notify for at most the last five alerts in the list
            int end = mAlertList.length();
            // For a list of 8 alerts, start = 3 and end = 8, so indices 3 to 7 are notified; with
            // 5 or fewer alerts, all of them are.
            int start = Math.max(0, end - 5);
            
            for(int i = start; i < end; i++)
            {
            	JSONObject alert = mAlertList.getJSONObject(i); 
            	String alertText = alert.getString("alert");
            	long storyID = alert.getLong("story_id");
            	alert.getString("url");
            	
            	Notification note =
                   new Notification(R.drawable.icon, 
                		   alertTitle, System.currentTimeMillis());
            	
                // Sound, vibration and lights are added only for index 0, which the loop reaches
                // only when the list holds at most five alerts.
                if (i == 0) {
                	note.defaults = Notification.DEFAULT_ALL;
                }
            	
                Intent notificationIntent = new Intent(mainContext, ReaderActivity.class);
                
                // PendingIntents are matched by intent data, not extras. A URI unique to the time
                // and story keeps each notification's own story_id, even for alerts handled in
                // the same millisecond.
                Uri data = Uri.parse("custom://" + SystemClock.elapsedRealtime() + "/" + storyID);
                
				notificationIntent.setData(data);
                
				notificationIntent.putExtra(ReaderActivity.STORY_ID_EXTRA, storyID);
                        
				contentIntent = PendingIntent.getActivity(mainContext, 0, notificationIntent, 0);
                        
				//the story id doubles as the notification id
                note.setLatestEventInfo(mainContext, 
                        alertTitle, 
                        alertText, 
                        contentIntent);
            	
                // Notifying with an id that is already showing replaces that notification, so a
                // repeated story_id updates it instead of stacking; the long id is truncated to
                // int.
                nm.notify((int)storyID, note);
            }

            //show a toast for the first alert in the list
            final String msg = mAlertList.getJSONObject(0).getString("alert");
            // Posting through mHandler runs the toast on the thread that created the handler in
            // onCreate, the main thread.
            mHandler.post(
            		new Runnable() {
						@Override
						public void run() {
			                Toast toast = Toast.makeText(AlertService.this.getApplicationContext(),
			                	alertTitle + "\n" + msg, Toast.LENGTH_LONG);
			                
			                toast.setGravity(Gravity.CENTER, 0, 0);
			                toast.show();
						}
            		});
        }
        catch (Exception x)
        {
            Log.e("sendAlert", "exception firing alert", x);
        }
	}
	
    private void fetchAlerts()
    {
    	// The device token goes in as a query parameter; the reply arrives in mHandler, which also
    	// schedules the next poll.
    	String req = NoticeServer.GET_ALERTS_REQUEST + "?device=" + Settings.getDeviceToken(this);
        NoticeServer.instance(getApplicationContext()).sendRequestAsync(req, mHandler);
    }
}
