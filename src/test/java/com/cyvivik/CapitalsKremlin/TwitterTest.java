package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends Harness {

    @Test
    public void authorizeByPinThenPostTheDraft() {
        launch(NoticeNewsActivity.class, null);
        Settings.instance().setTwitterText("Budget passes http://x/1");
        TwitterActivity t = launch(TwitterActivity.class, null);
        assertEquals("Budget passes http://x/1", ((TextView) t.findViewById(R.id.twitter_text)).getText().toString());

        t.findViewById(R.id.update_authorize_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t.getString(R.string.twitter_auth_req_title), shadowOf(ask).getTitle());
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(TwitterLoginActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());

        TwitterLoginActivity login = launch(TwitterLoginActivity.class, null);
        assertTrue(shadowOf((android.webkit.WebView) login.findViewById(R.id.web_view)).getLastLoadedUrl().contains("oauth_callback=oob"));
        login.findViewById(R.id.done_button).performClick();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("4711");
        press(pin, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, Settings.instance().getTwitterToken().length);
        assertTrue(login.isFinishing());

        ActivityController<TwitterActivity> post = Robolectric.buildActivity(TwitterActivity.class).setup();
        final TwitterActivity again = post.get();
        again.findViewById(R.id.update_authorize_button).performClick();
        waitFor(() -> again.isFinishing());
        post.pause();
        assertEquals("status: Budget passes http://x/1", ShadowLog.getLogsForTag("Twitter").get(0).msg);

        TwitterActivity change = launch(TwitterActivity.class, null);
        assertEquals("", ((TextView) change.findViewById(R.id.twitter_text)).getText().toString());
        shadowOf(change).clickMenuItem(0);
        assertNull(Settings.instance().getTwitterToken());
        assertEquals(TwitterLoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
    }
}
