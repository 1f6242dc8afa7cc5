package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends Harness {

    @Test
    public void manifestStartsTheApplicationAndTheLauncherScreen() throws Exception {
        assertEquals(NNApplication.class, RuntimeEnvironment.getApplication().getClass());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(NoticeNewsActivity.class.getName(), info.activityInfo.name);

        NoticeNewsActivity a = Robolectric.buildActivity(NoticeNewsActivity.class).create().get();
        TabMenuBar tabs = (TabMenuBar) a.findViewById(R.id.news_menu_bar);
        assertNotNull(a.findViewById(R.id.headline_list));
        assertEquals(5, tabs.getChildCount());
    }
}
