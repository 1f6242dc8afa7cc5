/*
 * Broadcast receiver that starts AlertService whenever it receives a broadcast, ignoring the
 * intent's contents.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoticeAlarm extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(context, AlertService.class);
        context.startService(startIntent);
    }
}
