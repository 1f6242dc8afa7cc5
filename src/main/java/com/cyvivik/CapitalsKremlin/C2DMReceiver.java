/*
 * Relays C2DM events to the app's services: a new registration id is handed to
 * C2DMRegisterService, and each pushed message's payload extra is passed to AlertService as its
 * alert payload. Unregistration and errors are only logged.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {
	public C2DMReceiver() {
		super("com.cyvivik.CapitalsKremlin.C2DMReceiver");
	}

	@Override
	public void onRegistrered(Context context, String registrationId) {
		Log.w("***** C2DMReceiver-onRegistered", "registration received");
	
	    Intent reg = new Intent(this, C2DMRegisterService.class);
	    reg.putExtra(C2DMRegisterService.REG_ID_EXTRA, registrationId);
	    startService(reg);
	}

	@Override
	public void onUnregistered(Context context) {
		Log.w("***** C2DMReceiver-onUnregistered", "got here!");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.w("***** C2DMReceiver-onError", errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.w("***** C2DMReceiver", "\n\n\n"
				+ intent.getStringExtra("payload")
				+ "\n\n\n");

		// A missing payload arrives as null, and AlertService then logs it and stops without
		// processing anything.
		String payload = intent.getStringExtra("payload");
		Intent alertIntent = new Intent(this, AlertService.class);
	    alertIntent.putExtra(AlertService.ALERT_PAYLOAD_EXTRA, payload);
	    startService(alertIntent);		
	}
}
