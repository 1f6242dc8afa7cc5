/*
 * On each broadcast it receives, starts AlertService when Settings report that alerts or the
 * widget are enabled, and otherwise does nothing.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvivik.CapitalsKremlin.support.Settings;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (Settings.getAlertsOrWidgetEnabled(context)) {
	    	Intent startServiceIntent = new Intent(context, AlertService.class);
	    	context.startService(startServiceIntent);
	    }
	}
}
