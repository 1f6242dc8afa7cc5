/*
 * Walks the category picker from the home screen's first-run prompt. A group row opens a nested
 * AddCatActivity named by an extra, a plain row turns its section on, and the done button leads to
 * CustomizeActivity.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddCatTest extends Harness {

    @Test
    public void browsesTheTreeAndTurnsSectionsOn() {
        NoticeNewsActivity home = launch(NoticeNewsActivity.class, null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.no_cat_title), shadowOf(prompt).getTitle());
        // Choosing the prompt's negative button is what starts AddCatActivity; the next line picks
        // up that started intent.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        AddCatActivity a = launch(AddCatActivity.class, shadowOf(home).getNextStartedActivity());
        ListView list = (ListView) a.findViewById(R.id.cat_list);
        // populateItems makes the list build its child views, which the getChildAt calls below
        // need.
        shadowOf(list).populateItems();
        assertEquals("Business", list.getItemAtPosition(2));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.expander).getVisibility());

        // Row 2 is a group: clicking it starts another AddCatActivity rather than enabling
        // anything.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent group = shadowOf(a).getNextStartedActivity();
        assertEquals("Business", group.getStringExtra(AddCatActivity.GROUP_NAME_EXTRA));

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(Settings.instance().getSectionEnabled("World"));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.check).getVisibility());

        // A fresh intent carries the group's extras, so the nested picker lists only Business's
        // children.
        AddCatActivity business = launch(AddCatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddCatActivity.class).putExtras(group));
        ListView sub = (ListView) business.findViewById(R.id.cat_list);
        assertEquals("Economy", sub.getItemAtPosition(0));
        assertEquals("Tech", sub.getItemAtPosition(1));
        business.findViewById(R.id.done_button).performClick();
        assertEquals(CustomizeActivity.class.getName(), shadowOf(business).getNextStartedActivity().getComponent().getClassName());
    }
}
