/*
 * Every test class extends this. Before each test the stub server is started or found already
 * running, and after each test the app's static state is reset through reflection. Helpers launch
 * activities and poll conditions while pumping the main looper, and all waits share one 15 second
 * limit.
 */
package com.cyvivik.CapitalsKremlin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.SectionData;
import com.cyvivik.CapitalsKremlin.support.Selectable;
import com.cyvivik.CapitalsKremlin.support.Settings;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: the stub news server, waiting on the app's threads, and the app's singletons
 * cleared after each test, so the next test's application builds them anew.
 */
public abstract class Harness {
    /**
     * Directory handed to every stub server started here or in AdsTest.
     */
    public static final File REPORTS = new File("target/reports");

    @Before
    public void startServer() throws Exception {
        server();
    }

    @After
    public void clearSingletons() throws InterruptedException {
        Settings settings = Settings.instance();
        // A settings load still running is given up to five seconds to end, so it does not write
        // into the state reset below.
        if (settings != null && settings.getLoader() != null)
            settings.getLoader().join(5000);
        // These static fields are reset by name through reflection, so renaming one in the app
        // needs the same change here; the two maps are replaced with empty ones.
        ReflectionHelpers.setStaticField(Settings.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Settings.class, "mInit", false);
        ReflectionHelpers.setStaticField(NewsData.class, "mInstance", null);
        ReflectionHelpers.setStaticField(NoticeServer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(NNActivity.class, "mLastCreated", null);
        ReflectionHelpers.setStaticField(NNActivity.class, "mLastSelected", null);
        ReflectionHelpers.setStaticField(SectionData.class, "mList", new HashMap<>());
        ReflectionHelpers.setStaticField(Selectable.class, "mMap", new WeakHashMap<>());
    }

    /** Starts the stub server at @string/base_url; null when one is already listening there. */
    public static NewsServer server() throws Exception {
        String hostPort = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        try {
            return NewsServer.start(hostPort, new File("stubs/server/stories.txt"), REPORTS);
        } catch (BindException e) {
            return null;
        }
    }

    /** A loopback port where nothing listens. */
    public static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on leaving the block, so the
        // port is returned free with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper, letting the app's threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked first, so one that already holds returns at once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each pass advances the main looper 50 ms on its clock, then sleeps 10 ms of real
            // time so background threads can run; after 15 s of real time the wait fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses a dialog's button and lets its click message run. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns sections on the way Settings.setSectionEnabled stores them. */
    public static void enableSections(String... sections) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.prefs), 0).edit();
        for (String s : sections)
            e.putBoolean(s.trim(), true);
        e.commit();
    }

    /** Starts an activity and waits until its settings are loaded and its progress is over. */
    public static <T extends NNActivity> T launch(Class<T> c, Intent intent) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, intent).setup();
        final T a = ctl.get();
        // The wait fails after 15 s if settings never load, as when the server is down.
        waitFor(() -> Settings.isInit() && !a.inProgress());
        return a;
    }
}
