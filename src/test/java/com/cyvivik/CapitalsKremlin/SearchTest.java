/*
 * Robolectric tests of SearchActivity. A search string passed in the SearchString extra is run on
 * launch, results fill article_list, and see-more loads the next page. An empty field sends
 * nothing, and a pause followed by a resume keeps an edited field, or restores the last search
 * term, without searching again.
 */
package com.cyvivik.CapitalsKremlin;

import static com.cyvivik.CapitalsKremlin.CategoryTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends Harness {

    @Test
    public void searchPagesOnWithSeeMore() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("SearchString", "capital");
        final SearchActivity a = launch(SearchActivity.class, i);
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.article_list);
        // The wait needs both rows present and no request running, so the count is read only after
        // the first page has fully loaded.
        waitFor(() -> list.getChildCount() > 0 && !a.inProgress());
        // The first page holds ten results; see-more then brings the total to 17, so the second
        // page adds seven.
        assertEquals(10, list.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.empty_sign).getVisibility());
        assertEquals("Weather for the capital", ((TextView) list.getChildAt(0).findViewById(R.id.article_headline)).getText().toString());

        tap(a.findViewById(R.id.see_more));
        waitFor(() -> list.getChildCount() > 10);
        assertEquals(17, list.getChildCount());

        ((EditText) a.findViewById(R.id.search_text)).setText("volcano");
        a.findViewById(R.id.search_button).performClick();
        waitFor(() -> list.getChildCount() == 0 && !a.inProgress());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_sign).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.see_more).getVisibility());
    }

    @Test
    public void emptyFieldSendsNothing() {
        SearchActivity a = launch(SearchActivity.class, null);
        ((EditText) a.findViewById(R.id.search_text)).setText("");
        a.findViewById(R.id.search_button).performClick();
        assertFalse(a.inProgress());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.article_list)).getChildCount());
    }

    @Test
    public void returningKeepsAnEditedFieldOrRestoresTheLastSearch() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("SearchString", "trade");
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, i).setup();
        final SearchActivity a = c.get();
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.article_list);
        waitFor(() -> list.getChildCount() > 0 && !a.inProgress());
        int found = list.getChildCount();
        EditText field = (EditText) a.findViewById(R.id.search_text);

        field.setText("budget");
        // A pause and resume must not start a new search: inProgress stays false and the list
        // keeps the count found before.
        c.pause().resume();
        assertFalse(a.inProgress());
        assertEquals("budget", field.getText().toString());
        assertEquals(found, list.getChildCount());

        // A field emptied before the pause is refilled with the last search term, "trade", on
        // resume.
        field.setText("");
        c.pause().resume();
        assertFalse(a.inProgress());
        assertEquals("trade", field.getText().toString());
        assertEquals(found, list.getChildCount());
    }
}
