/*
 * Checks that failures while loading settings, loading a category or sending a report each show an
 * error dialog. Retrying after the server is back must load normally, and a failed report must
 * keep the typed message.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorsTest extends Harness {

    /** Points the app at a port where nothing listens. */
    static void serverDown() throws Exception {
        // The NoticeServer instance is built before BASE_URL is replaced.
        NoticeServer.instance(RuntimeEnvironment.getApplication());
        NoticeServer.BASE_URL = "http://127.0.0.1:" + closedPort() + "/";
    }

    static void serverUp() {
        // Restores the address of the shared stub server from @string/base_url.
        NoticeServer.BASE_URL = "http://" + RuntimeEnvironment.getApplication().getString(R.string.base_url) + "/";
    }

    static AlertDialog alertTitled(final String title) {
        // Passes only once the newest dialog carries exactly this title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsThatCannotLoadOfferARetry() throws Exception {
        serverDown();
        // launch is not used here: it waits for Settings.isInit(), which stays false while
        // settings cannot load, so it would time out.
        NoticeNewsActivity a = Robolectric.buildActivity(NoticeNewsActivity.class).setup().get();
        AlertDialog alert = alertTitled(a.getString(R.string.error_connection));
        assertFalse(Settings.isInit());
        serverUp();
        press(alert, AlertDialog.BUTTON_POSITIVE);
        // Once the retry loads settings, the home screen goes on to its no-sections prompt.
        alertTitled(a.getString(R.string.no_cat_title));
    }

    @Test
    public void categoryThatCannotLoadOffersARetry() throws Exception {
        launch(NoticeNewsActivity.class, null);
        serverDown();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("Category", "Sports");
        // Settings were loaded while the server was up, so only the category request meets the
        // closed port.
        CategoryActivity a = Robolectric.buildActivity(CategoryActivity.class, i).setup().get();
        AlertDialog alert = alertTitled(a.getString(R.string.error_connection));
        serverUp();
        press(alert, AlertDialog.BUTTON_POSITIVE);
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.article_list);
        // After the retry the Sports list fills with four stories.
        waitFor(() -> list.getChildCount() == 4);
    }

    @Test
    public void reportThatCannotBeSentSaysSo() throws Exception {
        ReportActivity a = ReportTest.open().get();
        ((EditText) a.findViewById(R.id.report_msg)).setText("Lights out on the embankment");
        serverDown();
        a.findViewById(R.id.send_button).performClick();
        alertTitled(a.getString(R.string.error_report_network_title));
        // The failed send leaves the screen open and the message saved in Settings.
        assertFalse(a.isFinishing());
        assertEquals("Lights out on the embankment", Settings.instance().getReportMsg());
    }
}
