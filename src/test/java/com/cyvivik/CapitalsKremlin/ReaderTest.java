package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends Harness {

    static ReaderActivity openStory(long id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("story_id", id).putExtra("source_id_extra", 100);
        final ReaderActivity a = launch(ReaderActivity.class, i);
        final WebView web = (WebView) a.findViewById(R.id.web_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return a;
    }

    @Test
    public void twitterShareSavesTheDraftAndOpensTwitter() {
        ReaderActivity a = openStory(101);
        a.findViewById(R.id.share_button).performClick();
        a.findViewById(R.id.twitter_share_button).performClick();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Parliament passes the city budget after  http://127.0.0.1:8642/StoryBody?id=101 (via @CapitalsNews)",
                Settings.instance().getTwitterText());
    }
}
