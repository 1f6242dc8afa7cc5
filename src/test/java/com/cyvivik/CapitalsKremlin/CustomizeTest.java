/*
 * Drives CustomizeActivity and reads the results from Settings: enabling and reordering sections,
 * the font bar's offset, the thumbnail and alert boxes, and the add-categories button.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTest extends Harness {

    /**
     * Finds a section's row by its shown name, or returns null. Rows are looked up afresh each
     * time, because every toggle or move rebuilds them.
     */
    static ViewGroup row(CustomizeActivity a, String section) {
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.section_list);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.section_name)).getText().toString().equals(section))
                return (ViewGroup) rows.getChildAt(i);
        return null;
    }

    @Test
    public void sectionsOrderFontThumbnailsAndAlerts() {
        CustomizeActivity a = launch(CustomizeActivity.class, null);
        Settings s = Settings.instance();
        assertEquals(7, ((ViewGroup) a.findViewById(R.id.section_list)).getChildCount());

        ((CheckBox) row(a, "World").findViewById(R.id.section_check)).setChecked(true);
        ((CheckBox) row(a, "Tech").findViewById(R.id.section_check)).setChecked(true);
        // Enabling both sorts them ahead of the rest as World then Tech, so one up press on Tech
        // puts it directly above World.
        assertArrayEquals(new String[] {"World", "Tech"}, s.getEnabledSections());
        row(a, "Tech").findViewById(R.id.up_button).performClick();
        assertArrayEquals(new String[] {"Tech", "World"}, s.getEnabledSections());
        ((CheckBox) row(a, "World").findViewById(R.id.section_check)).setChecked(false);
        assertArrayEquals(new String[] {"Tech"}, s.getEnabledSections());

        SeekBar font = (SeekBar) a.findViewById(R.id.font_size);
        // Progress 20 plus the minimum of 5 gives 25, the largest size.
        font.setProgress(20);
        assertEquals(25, s.getFontSize());
        ((CheckBox) a.findViewById(R.id.thumbnails_check)).setChecked(false);
        assertFalse(s.getThumbnails());
        ((CheckBox) a.findViewById(R.id.alerts_check)).setChecked(true);
        assertTrue(s.getAlertsEnabled());

        // The button has a listener only in grouped style, so this start also shows that the stub
        // settings use that style.
        a.findViewById(R.id.add_cat_button).performClick();
        assertEquals(AddCatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
