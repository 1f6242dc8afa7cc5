/*
 * Stand-in for the C2DM push service's client (com.google.android.c2dm), which can't be had here.
 * It answers at once, as the push service would, with a REGISTRATION intent to the app's
 * C2DMReceiver service: a new registration id on register, "unregistered" on unregister.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public static void register(Context context, String senderId) {
        Intent reply = toReceiver(context, REGISTRATION);
        reply.putExtra("registration_id", "c2dm-" + UUID.randomUUID().toString().replace("-", ""));
        // Starts the app's receiver at once, making no network call, where the real client sends a
        // REGISTER request to the push service.
        context.startService(reply);
    }

    public static void unregister(Context context) {
        Intent reply = toReceiver(context, REGISTRATION);
        reply.putExtra("unregistered", context.getPackageName());
        context.startService(reply);
    }

    /** The push service hands its intents to the service named C2DMReceiver in the app's package. */
    static Intent toReceiver(Context context, String action) {
        Intent i = new Intent(action);
        i.setClassName(context.getPackageName(), context.getPackageName() + ".C2DMReceiver");
        return i;
    }
}
