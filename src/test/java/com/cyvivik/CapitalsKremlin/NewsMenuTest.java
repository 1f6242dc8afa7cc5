/*
 * Robolectric tests of NewsMenuActivity's section list. With sections enabled, the ListView holds
 * one row per section in the enabled order, and tapping a row leads to a section page, a single
 * story or a link, depending on the section. Each test waits until the adapter count matches and
 * no request is in progress, then has Robolectric populate the rows so that getChildAt returns
 * views.
 */
package com.cyvivik.CapitalsKremlin;

import static com.cyvivik.CapitalsKremlin.CategoryTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NewsMenuTest extends Harness {

    @Test
    public void oneRowPerSectionOpensCategoryStoryOrLink() {
        enableSections("World", "Opinion", "Weather");
        final NewsMenuActivity a = launch(NewsMenuActivity.class, null);
        final ListView rows = (ListView) a.findViewById(R.id.cat_list);
        waitFor(() -> rows.getAdapter().getCount() == 3 && !a.inProgress());
        // populateItems builds the ListView's child views from its adapter; without this step the
        // getChildAt calls below would have no rows to return.
        shadowOf(rows).populateItems();

        assertEquals("World", ((TextView) rows.getChildAt(0).findViewById(R.id.article_headline)).getText().toString());
        // The World row's teaser is checked only by its ending, while the Opinion row's teaser is
        // expected in full, with a source name in front.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.article_teaser)).getText().toString()
                .endsWith("Delegations from thirty countries arrive for two days of talks on trade and climate."));
        assertEquals("Capitals Press - Putting money into trains and buses is the best choice the council has made in years.",
                ((TextView) rows.getChildAt(1).findViewById(R.id.article_teaser)).getText().toString());
        assertEquals("Today's forecast for the capital",
                ((TextView) rows.getChildAt(2).findViewById(R.id.article_teaser)).getText().toString());

        tap(rows.getChildAt(0));
        Intent cat = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), cat.getComponent().getClassName());
        assertEquals("World", cat.getStringExtra("Category"));

        tap(rows.getChildAt(1));
        // The Opinion row opens story 601 directly through the story_id extra, and -1 is the value
        // returned if that extra is missing.
        assertEquals(601, shadowOf(a).getNextStartedActivity().getLongExtra("story_id", -1));

        tap(rows.getChildAt(2));
        // The Weather row passes the cat_url_weather string resource as its url instead of a
        // story.
        assertEquals(a.getString(R.string.cat_url_weather), shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void rowTextFollowsTheFontSizeOnADenseScreen() {
        enableSections("World", "Opinion");
        final NewsMenuActivity a = launch(NewsMenuActivity.class, null);
        final ListView rows = (ListView) a.findViewById(R.id.cat_list);
        waitFor(() -> rows.getAdapter().getCount() == 2 && !a.inProgress());
        shadowOf(rows).populateItems();
        View row = rows.getChildAt(0);
        // Pixels per sp are the multiplier times the density; at xhdpi with a multiplier of 1 that
        // gives 2, so the 18 sp headline is 36 px and the 12 sp teaser is 24 px.
        float px = Settings.instance().getFontMultiplier() * a.getResources().getDisplayMetrics().density;
        assertEquals(18 * px, ((TextView) row.findViewById(R.id.article_headline)).getTextSize(), 0.01f);
        assertEquals(12 * px, ((TextView) row.findViewById(R.id.article_teaser)).getTextSize(), 0.01f);
    }
}
