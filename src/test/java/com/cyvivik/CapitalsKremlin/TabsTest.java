package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends Harness {

    @Test
    public void currentTabIsCheckedAndATapMovesToItsScreen() {
        NoticeNewsActivity home = launch(NoticeNewsActivity.class, null);
        TabMenuBar bar = (TabMenuBar) home.findViewById(R.id.news_menu_bar);
        assertTrue(((RadioButton) bar.getChildAt(0)).isChecked());
        assertFalse(((RadioButton) bar.getChildAt(1)).isChecked());

        bar.getChildAt(1).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, search.getFlags());
        assertTrue(home.isFinishing());
        assertFalse(((RadioButton) bar.getChildAt(0)).isChecked());

        CustomizeActivity customize = launch(CustomizeActivity.class, null);
        TabMenuBar tabs = (TabMenuBar) customize.findViewById(R.id.customize_menu_bar);
        assertTrue(((RadioButton) tabs.getChildAt(4)).isChecked());
        tabs.getChildAt(2).performClick();
        assertEquals(TopicsActivity.class.getName(), shadowOf(customize).getNextStartedActivity().getComponent().getClassName());
    }
}
