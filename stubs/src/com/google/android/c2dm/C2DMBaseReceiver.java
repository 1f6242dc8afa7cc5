/*
 * Stand-in for the C2DM client library's base receiver (com.google.android.c2dm), which can't be
 * had here: an IntentService that hands the push service's REGISTRATION and RECEIVE intents to
 * the app's callbacks.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    public abstract void onRegistrered(Context context, String registrationId);

    public abstract void onUnregistered(Context context);

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (C2DMessaging.REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String id = intent.getStringExtra("registration_id");
            // Unlike the C2DM client library, this stub stores no registration id and schedules no
            // retry after an error such as SERVICE_NOT_AVAILABLE.
            if (error != null)
                onError(this, error);
            else if (intent.getStringExtra("unregistered") != null)
                onUnregistered(this);
            else if (id != null)
                onRegistrered(this, id);
        } else if (C2DMessaging.RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
