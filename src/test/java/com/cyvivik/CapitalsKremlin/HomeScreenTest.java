/*
 * Robolectric tests of the home activity, NoticeNewsActivity. Each test enables sections through
 * the Harness, launches the activity and waits until the headline list holds one child per enabled
 * section, then checks the views built from the server's data. The first test also follows the
 * welcome dialog and a section's see-more link. The second covers a section whose articles show
 * teasers without headlines, and the third checks text sizes under an xhdpi configuration.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.TypedValue;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends Harness {

    @Test
    public void homeListsTheServersHeadlinesOfTheEnabledSections() {
        enableSections("World", "Tech");
        final NoticeNewsActivity a = launch(NoticeNewsActivity.class, null);
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.headline_list);
        // The assertions below read rows by index, so the test first waits for the child count to
        // reach two, one for World and one for Tech.
        waitFor(() -> list.getChildCount() == 2);

        ViewGroup world = (ViewGroup) list.getChildAt(0);
        assertEquals("World", ((TextView) world.findViewById(R.id.news_section_title)).getText().toString());
        ViewGroup articles = (ViewGroup) world.findViewById(R.id.article_list);
        // World is expected to carry five articles, and only the first one's headline is checked
        // by its text.
        assertEquals(5, articles.getChildCount());
        assertEquals("Foreign ministers gather in the capital for the spring summit",
                ((TextView) articles.getChildAt(0).findViewById(R.id.article_headline)).getText().toString());
        ViewGroup tech = (ViewGroup) ((ViewGroup) list.getChildAt(1)).findViewById(R.id.article_list);
        assertEquals("Transit app now shows live train positions",
                ((TextView) tech.getChildAt(0).findViewById(R.id.article_headline)).getText().toString());
        // Only the "Updated - " prefix of the subtitle is fixed by this test; what follows it is
        // not checked.
        assertTrue(((TextView) a.findViewById(R.id.sub_title)).getText().toString().startsWith("Updated - "));
        // After loading, 201 is expected as the last story ID read back through
        // NNApplication.getLastStoryID.
        assertEquals(201, NNApplication.getLastStoryID(a));

        final ImageView thumb = (ImageView) articles.getChildAt(0).findViewById(R.id.article_thumbnail);
        // The wait ends only when the thumbnail's drawable is a BitmapDrawable whose bitmap is 60
        // pixels wide, so a drawable of another type or width does not end it.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 60);

        // The welcome dialog is the latest AlertDialog Robolectric recorded, and pressing its
        // positive button must leave alerts enabled in Settings.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to Capitals News!", shadowOf(welcome).getTitle());
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Settings.instance().getAlertsEnabled());

        // Tapping World's see-more must start CategoryActivity with "World" in the Category extra;
        // getNextStartedActivity returns the recorded intent without running it.
        CategoryTest.tap(world.findViewById(R.id.see_more));
        Intent more = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("World", more.getStringExtra("Category"));
    }

    @Test
    public void terseSectionShowsTeasersWithoutHeadlines() {
        enableSections("Opinion");
        final NoticeNewsActivity a = launch(NoticeNewsActivity.class, null);
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.headline_list);
        waitFor(() -> list.getChildCount() == 1);
        ViewGroup opinion = (ViewGroup) list.getChildAt(0).findViewById(R.id.article_list);
        assertEquals(2, opinion.getChildCount());
        // The headline view is GONE rather than INVISIBLE, so it takes no layout space in the
        // teaser-only row.
        assertEquals(View.GONE, opinion.getChildAt(0).findViewById(R.id.article_headline).getVisibility());
        // The first Opinion row's more label carries a count of four in brackets, with a leading
        // space.
        assertEquals(" (4 more)", ((TextView) opinion.getChildAt(0).findViewById(R.id.article_more)).getText().toString());
    }

    /**
     * The xhdpi qualifier gives a density of 2, so with the default font scale of 1, 12 sp becomes
     * 24 px before the font multiplier is applied.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void textFollowsTheFontSizeOnADenseScreen() {
        enableSections("World", "Tech");
        final NoticeNewsActivity a = launch(NoticeNewsActivity.class, null);
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.headline_list);
        waitFor(() -> list.getChildCount() == 2);
        float mult = Settings.instance().getFontMultiplier();
        View article = ((ViewGroup) list.getChildAt(0).findViewById(R.id.article_list)).getChildAt(0);
        // The expected teaser size is 12 sp converted with the activity's own display metrics and
        // then scaled by the multiplier, so the check holds for whatever multiplier Settings
        // returns.
        float teaserPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, a.getResources().getDisplayMetrics());
        assertEquals(teaserPx * mult, ((TextView) article.findViewById(R.id.article_teaser)).getTextSize(), 0.01f);
        // The see-more link is expected to scale a plain TextView's default text size by the same
        // multiplier, and the 0.01 tolerance absorbs float rounding.
        assertEquals(new TextView(a).getTextSize() * mult,
                ((TextView) list.getChildAt(0).findViewById(R.id.see_more)).getTextSize(), 0.01f);
    }
}
