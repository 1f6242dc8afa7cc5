/*
 * Checks that the home screen's about icon starts AboutActivity, that the screen shows the app's
 * title and description, and that its back button finishes it.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends Harness {

    @Test
    public void aboutButtonShowsTheAppAndBackCloses() {
        NoticeNewsActivity home = launch(NoticeNewsActivity.class, null);
        home.findViewById(R.id.about_button).performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // Robolectric only records the started intent, so the test launches AboutActivity itself
        // with that same intent.
        AboutActivity a = launch(AboutActivity.class, about);
        assertEquals("Capitals News", ((TextView) a.findViewById(R.id.main_title)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.about_text)).getText().toString().startsWith("Capitals News brings you"));
        a.findViewById(R.id.back_button).performClick();
        assertTrue(a.isFinishing());
    }
}
