/*
 * Exercises the home screen's ad area: its default banner link, the AdWhirl layout and the custom
 * events it calls by name, and AdMarvel targeting with and without a known location. It also
 * covers the app's own ads, fetched from a private stub server whose turn counter shows how many
 * were requested.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.adwhirl.AdWhirlLayout;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;

import java.io.File;

import java.lang.reflect.Method;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends Harness {

    /** Calls one of the app's AdWhirl custom events by name, as the AdWhirl service does. */
    static void customEvent(AdWhirlLayout layout, String name) throws Exception {
        // getMethod finds only public methods, here with no arguments, so each custom event must
        // be declared that way. setAccessible lets the call through even when the implementing
        // class itself is not public.
        Method m = layout.adWhirlInterface.getClass().getMethod(name);
        m.setAccessible(true);
        m.invoke(layout.adWhirlInterface);
    }

    @Test
    public void defaultAdAdWhirlAdMarvelAndTheSitesOwnAd() throws Exception {
        final NoticeNewsActivity a = launch(NoticeNewsActivity.class, null);
        ViewGroup ad = (ViewGroup) a.findViewById(R.id.advertisement);
        // The AdWhirl layout is taken as the last child of the advertisement container.
        AdWhirlLayout whirl = (AdWhirlLayout) ad.getChildAt(ad.getChildCount() - 1);
        assertEquals("capitals-news", whirl.keyAdWhirl);
        assertEquals(View.VISIBLE, whirl.getVisibility());

        a.findViewById(R.id.default_ad).performClick();
        assertEquals("http://www.publisher.example", shadowOf(a).getNextStartedActivity().getDataString());

        // With no location known the AdMarvel ad is asked for without one.
        customEvent(whirl, "showAdMarvel");
        AdMarvelView marvel = (AdMarvelView) a.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, marvel.getVisibility());
        assertFalse(marvel.targetParams.containsKey("GEOLOCATION"));

        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location("network");
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        // Every provider gets the same last location, so the result does not depend on which
        // provider the app asks. The app sends the location as latitude and longitude joined by a
        // comma.
        for (String p : lm.getAllProviders())
            shadowOf(lm).setLastKnownLocation(p, here);
        customEvent(whirl, "showAdMarvel");
        assertEquals("55.75,37.62", marvel.targetParams.get("GEOLOCATION"));

        // A server of its own counts the SiteAd requests: its ads take turns, image then icon.
        int port = closedPort();
        NewsServer own = NewsServer.start("127.0.0.1:" + port, new File("stubs/server/stories.txt"), REPORTS);
        NoticeServer.BASE_URL = "http://127.0.0.1:" + port + "/";
        customEvent(whirl, "showNotice");
        waitFor(() -> a.findViewById(R.id.notice_image_ad).getVisibility() == View.VISIBLE);
        // After the image ad shows, another second passes so that any stray extra request would
        // reach the counter before it is checked.
        final long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(1, (int) ReflectionHelpers.getField(own, "mAdTurn"));

        customEvent(whirl, "showNotice");
        final TextView title = (TextView) a.findViewById(R.id.notice_icon_title_ad_title);
        waitFor(() -> title.getText().toString().equals("The morning briefing in your inbox"));
        a.findViewById(R.id.notice_icon_title_ad).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("http://www.publisher.example/briefing", open.getDataString());
        assertEquals(2, (int) ReflectionHelpers.getField(own, "mAdTurn"));
        // The private server is stopped and BASE_URL is pointed back at the shared stub, so later
        // tests are unaffected.
        a.setDead(true);
        own.stop();
        ConnectionErrorsTest.serverUp();
    }
}
