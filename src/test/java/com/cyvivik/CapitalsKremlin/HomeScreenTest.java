package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends Harness {

    @Test
    public void homeListsTheServersHeadlinesOfTheEnabledSections() {
        enableSections("World", "Tech");
        final NoticeNewsActivity a = launch(NoticeNewsActivity.class, null);
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.headline_list);
        waitFor(() -> list.getChildCount() == 2);

        ViewGroup world = (ViewGroup) list.getChildAt(0);
        assertEquals("World", ((TextView) world.findViewById(R.id.news_section_title)).getText().toString());
        ViewGroup articles = (ViewGroup) world.findViewById(R.id.article_list);
        assertEquals(5, articles.getChildCount());
        assertEquals("Foreign ministers gather in the capital for the spring summit",
                ((TextView) articles.getChildAt(0).findViewById(R.id.article_headline)).getText().toString());
        ViewGroup tech = (ViewGroup) ((ViewGroup) list.getChildAt(1)).findViewById(R.id.article_list);
        assertEquals("Transit app now shows live train positions",
                ((TextView) tech.getChildAt(0).findViewById(R.id.article_headline)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.sub_title)).getText().toString().startsWith("Updated - "));
    }
}
