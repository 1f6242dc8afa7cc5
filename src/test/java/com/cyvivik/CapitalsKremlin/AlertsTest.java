/*
 * Covers alerts end to end: push registration storing the device id, a pushed payload becoming a
 * toast, a notification and the widget's last story, polling when the SDK value marks no push, and
 * the broadcasts that restart AlertService. Services are run by hand from the intents the app
 * recorded.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends Harness {

    /** The next service the app started of the given class, passing over any others. */
    static Intent started(Class<?> service) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        // Each pass drains recorded service starts and discards those for other classes. The loop
        // stops at the first match, so later starts stay queued for the next call; waitFor fails
        // after its timeout if no match comes.
        waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null && found[0] == null;
                    i = shadowOf(app).getNextStartedService())
                if (i.getComponent().getClassName().equals(service.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static void enableAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is in place before the next step runs.
        app.getSharedPreferences(app.getString(R.string.prefs), 0).edit().putBoolean("alerts_enabled", true).commit();
    }

    @Test
    public void pushRegistrationRegistersTheSectionsWithThePushId() {
        enableSections("World");
        enableAlerts();
        launch(NoticeNewsActivity.class, null);

        Intent registration = started(C2DMReceiver.class);
        // The recorded registration intent is run through C2DMReceiver, which starts
        // C2DMRegisterService. Running that service stores the id given in the intent's
        // registration_id extra.
        Robolectric.buildService(C2DMReceiver.class, registration).create().startCommand(0, 1);
        Robolectric.buildService(C2DMRegisterService.class, started(C2DMRegisterService.class)).create().startCommand(0, 1);
        waitFor(() -> Settings.instance().getC2DMID().length() > 0);
        assertEquals(registration.getStringExtra("registration_id"), Settings.instance().getC2DMID());

        final String[] alerts = new String[1];
        // The server is polled until it returns an alert for this id, which shows the sections
        // were registered; story 201 must be among them.
        waitFor(() -> (alerts[0] = NoticeServer.instance(RuntimeEnvironment.getApplication())
                .sendRequest("GetAlerts?device=" + Settings.instance().getC2DMID()).jsonData).contains("story_id"));
        assertTrue(alerts[0].contains("\"story_id\":201"));
        // The AlertService start is consumed here so it is not left queued.
        started(AlertService.class);

        // A renewed push id is registered by storing it.
        Settings.instance().setC2DMID("renewed" + System.nanoTime());
        waitFor(() -> NoticeServer.instance(RuntimeEnvironment.getApplication())
                .sendRequest("GetAlerts?device=" + Settings.instance().getC2DMID()).jsonData.contains("story_id"));
    }

    @Test
    public void pushedAlertBecomesNotificationToastAndWidgetStory() {
        enableAlerts();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "{\"story_id\":201,\"alert\":\"Summit opens\",\"url\":\"http://x/201\"}");
        // The payload is a JSON object holding a story id, alert text and link; C2DMReceiver hands
        // it on by starting AlertService, which runs on the next line.
        Robolectric.buildService(C2DMReceiver.class, push).create().startCommand(0, 1);
        Robolectric.buildService(AlertService.class, started(AlertService.class)).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        Application app = RuntimeEnvironment.getApplication();
        // The toast is the app's alert line followed by the alert text, and the story id and
        // headline are kept for the widget.
        assertEquals("Capitals News alert\nSummit opens", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(201, NNApplication.getLastStoryID(app));
        assertEquals("Summit opens", NNApplication.getLastStoryHeadline(app));
    }

    @Test
    public void devicesWithoutPushPollTheServerAndScheduleTheNextPoll() {
        Application app = RuntimeEnvironment.getApplication();
        String sdk = Build.VERSION.SDK;
        // SDK is set to 7 through reflection so the app takes its polling path. The finally block
        // restores it, because the field is static and shared with later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "7");
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // A fresh device id per run keeps the server's record of earlier polls from affecting
            // this one.
            shadowOf(tm).setDeviceId("poll" + System.nanoTime());
            enableSections("Sports", "World");
            enableAlerts();
            launch(NoticeNewsActivity.class, null);
            Robolectric.buildService(AlertService.class, started(AlertService.class)).create().startCommand(0, 1);
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // The test waits for the next poll's alarm to be scheduled before checking results.
            waitFor(() -> shadowOf(am).getNextScheduledAlarm() != null);
            assertEquals(201, NNApplication.getLastStoryID(app));
            // Alerts handled in the same millisecond each open their own story.
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int id : new int[] {501, 201})
                assertEquals(id, shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent().getLongExtra("story_id", -1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
        }
    }

    @Test
    public void alarmAndBootRestartTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // Earlier starts are cleared, so the next check sees only what the alarm broadcast starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(app.getString(R.string.alert_alarm)));
        started(AlertService.class);

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With alerts off, a boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        enableAlerts();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        started(AlertService.class);
    }
}
