/*
 * Robolectric tests of ReaderActivity, which shows a story in a WebView. openStory launches the
 * reader for a story ID with source ID 100 and returns once the WebView has been asked to load
 * some URL, which the other tests take as the sign that the story has been fetched. The tests then
 * check the loaded body URL, the video panel and related stories, where Back leads for each source
 * ID, the not-found page and the three share paths.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends Harness {

    /**
     * The ID is put as a long, matching the 501L and 9999L that the tests building their own
     * intents pass.
     */
    static ReaderActivity openStory(long id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("story_id", id).putExtra("source_id_extra", 100);
        final ReaderActivity a = launch(ReaderActivity.class, i);
        final WebView web = (WebView) a.findViewById(R.id.web_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return a;
    }

    @Test
    public void readerLoadsTheStoryWithVideoAndRelatedStories() {
        ReaderActivity a = openStory(102);
        WebView web = (WebView) a.findViewById(R.id.web_view);
        // The body URL carries the story ID, a font_size of 12 and the device token from Settings,
        // so the expected string is built with that same token.
        assertEquals("http://127.0.0.1:8642/StoryBody?id=102&font_size=12&deviceToken="
                + Settings.getDeviceToken(a), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_panel).getVisibility());
        final ViewGroup related = (ViewGroup) a.findViewById(R.id.related_view).findViewById(R.id.article_list);
        // Related stories fill in after the body has loaded, so the test waits for the first of
        // them before checking the exact count of four.
        waitFor(() -> related.getChildCount() > 0);
        assertEquals(4, related.getChildCount());

        a.findViewById(R.id.video_button).performClick();
        assertEquals("http://127.0.0.1:8642/movies/metro-line.mp4",
                shadowOf(a).getNextStartedActivity().getStringExtra("movie_url"));
        // Menu item 0 is expected to open the page in a browser through an ACTION_VIEW intent.
        shadowOf(a).clickMenuItem(0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.back_button).performClick();
        // Back from a story opened with source ID 100 leads to the home activity.
        assertEquals(NoticeNewsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFollowsTheSourceAndOrientationTheSection() {
        // Each case holds a source ID, a section extra, the expected orientation and the expected
        // Back target; for example, source 300 with Sports gives landscape and Back to
        // SearchActivity, while 0 with no section leaves the orientation to the sensor and goes
        // home.
        Object[][] cases = {
            {300, "Sports", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, SearchActivity.class},
            {200, "World", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, CategoryActivity.class},
            {0, null, ActivityInfo.SCREEN_ORIENTATION_SENSOR, NoticeNewsActivity.class}};
        for (Object[] c : cases) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("story_id", 501L)
                    .putExtra("source_id_extra", (Integer) c[0]).putExtra("section", (String) c[1]);
            final ReaderActivity a = launch(ReaderActivity.class, i);
            // Each case launches a fresh activity and reads getNextStartedActivity from that
            // activity's own shadow, so intents from earlier cases are not picked up.
            waitFor(() -> shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl() != null);
            assertEquals(c[2], a.getRequestedOrientation());
            a.findViewById(R.id.back_button).performClick();
            assertEquals(((Class<?>) c[3]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void unknownStoryShowsTheNotFoundPage() throws Exception {
        // While nothing has loaded, the browser menu has no page to open.
        ConnectionErrorsTest.serverDown();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("story_id", 9999L);
        // buildActivity(...).setup() creates and resumes the reader without waiting for any load,
        // so the menu is tried while the server is down and nothing has loaded.
        ReaderActivity early = Robolectric.buildActivity(ReaderActivity.class, i).setup().get();
        shadowOf(early).clickMenuItem(0);
        // Null means the menu item started no intent.
        assertNull(shadowOf(early).getNextStartedActivity());
        // The server must be back up before openStory, because openStory waits for a URL to be
        // loaded.
        ConnectionErrorsTest.serverUp();

        // Story 9999 is unknown to the server, so the reader is expected to load not_found.html
        // from its assets instead.
        ReaderActivity a = openStory(9999);
        assertEquals("file:///android_asset/not_found.html",
                shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void shareByEmailFacebookAndTwitter() {
        ReaderActivity a = openStory(101);
        // This is the expected text for Facebook and Twitter: the headline cut short, then the
        // story link, whereas the email text ends with the full headline.
        String text = "Parliament passes the city budget after  http://127.0.0.1:8642/StoryBody?id=101";
        a.findViewById(R.id.share_button).performClick();
        a.findViewById(R.id.email_share_button).performClick();
        // Email goes through an ACTION_CHOOSER intent that wraps an ACTION_SEND intent, which is
        // taken out of EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("Parliament passes the city budget after a night-long session"));

        a.findViewById(R.id.share_button).performClick();
        a.findViewById(R.id.facebook_share_button).performClick();
        boolean posted = false;
        // Facebook posting is checked through Robolectric's log, where some item under the
        // Facebook tag must equal the stream.publish line exactly; |= keeps the flag true once any
        // item has matched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook"))
            posted |= item.msg.equals("stream.publish: " + text);
        assertTrue(posted);

        a.findViewById(R.id.share_button).performClick();
        a.findViewById(R.id.twitter_share_button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), next.getComponent().getClassName());
        // The tweet text is checked in Settings rather than in an extra of the started
        // TwitterActivity intent.
        assertEquals(text + " (via @CapitalsNews)", Settings.instance().getTwitterText());

        // A link section's page has no story of its own: its url and section name are shared.
        String weather = a.getString(R.string.cat_url_weather);
        // A link section's reader gets a url and a section instead of a story_id.
        ReaderActivity link = launch(ReaderActivity.class, new Intent(a, ReaderActivity.class)
                .putExtra("url", weather).putExtra("section", "Weather").putExtra("source_id_extra", 200));
        link.findViewById(R.id.share_button).performClick();
        link.findViewById(R.id.email_share_button).performClick();
        send = shadowOf(link).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // For a link page, the email text ends with a newline and the section name.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("\nWeather"));
        link.findViewById(R.id.share_button).performClick();
        link.findViewById(R.id.twitter_share_button).performClick();
        assertEquals("Weather " + weather + " (via @CapitalsNews)", Settings.instance().getTwitterText());
    }
}
