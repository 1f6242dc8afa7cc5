package com.cyvivik.CapitalsKremlin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.Settings;

public class C2DMRegisterService extends Service {
    public static final String REG_ID_EXTRA = "reg_id";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startID) {
		
		final String regID = intent.getStringExtra(REG_ID_EXTRA);
		
		if (regID != null) 
		{
			//store the registration id once the settings are initialized
			final Settings settings = Settings.create(this.getApplicationContext());
			// The id is stored only once settings have initialised. On success, alerts
			// are reset for the new id.
			Settings.initSettings(getApplicationContext(),
					new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == NoticeServer.RESULT_SUCCESS) {
						Log.e("C2DMRegisterService",
							"\n\n\n\nREG SAVED"
							+ "\n\n\n");

						settings.setC2DMID(regID);
						settings.resetAlerts();
					}
					
					//shut down this service
					stopSelf();
				}
			});
		}
	}
}
