/*
 * Checks app start-up from the manifest: the application class, the push registration it starts
 * and the launcher activity. It also checks the five-tab menu and how Settings builds the section
 * tree and flattens it.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.SectionList;
import com.cyvivik.CapitalsKremlin.support.Settings;
import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends Harness {

    @Test
    public void manifestStartsTheAppWhichRegistersForPushAndLoadsSettings() throws Exception {
        assertEquals(NNApplication.class, RuntimeEnvironment.getApplication().getClass());
        // The first recorded service start is the push registration sent to C2DMReceiver.
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", push.getAction());
        assertEquals(C2DMReceiver.class.getName(), push.getComponent().getClassName());
        assertNotNull(NewsData.instance());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving a launcher intent for this package confirms that the manifest names
        // NoticeNewsActivity as the entry point.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(NoticeNewsActivity.class.getName(), info.activityInfo.name);

        NoticeNewsActivity a = launch(NoticeNewsActivity.class, main);
        assertEquals(5, ((TabMenuBar) a.findViewById(R.id.news_menu_bar)).getChildCount());
        Settings s = Settings.instance();
        SectionList business = s.getSectionGroup("Business");
        assertEquals("Categories", business.getParent().getName());
        assertEquals("[Economy, Tech]", business.getFlatChildList().toString());
        // The flat section list puts a group's children in its place, so Business appears as
        // Economy then Tech, between World and Sports.
        assertArrayEquals(new String[] {"Top Stories", "World", "Economy", "Tech", "Sports", "Opinion", "Weather"},
                s.getSections());
    }
}
