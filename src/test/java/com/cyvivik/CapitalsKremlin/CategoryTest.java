/*
 * Opens CategoryActivity for World and checks its first page of ten stories and the see-more row
 * adding four more. A story row must start ReaderActivity with its story and source ids, and the
 * back button must go home and close the screen.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends Harness {

    /** A tap as the touch screen gives it: Selectable acts on the finger's release. */
    static void tap(View v) {
        // Both events sit at 0,0 with zero times; performClick would not pass through the touch
        // handling that Selectable relies on.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void categoryLoadsTenThenMoreAndOpensTheReader() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("Category", "World");
        final CategoryActivity a = launch(CategoryActivity.class, i);
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.article_list);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("World", ((TextView) a.findViewById(R.id.cat_title)).getText().toString());
        assertEquals(10, list.getChildCount());

        tap(a.findViewById(R.id.see_more));
        waitFor(() -> list.getChildCount() > 10);
        assertEquals(14, list.getChildCount());

        // The last row, index 13, is the fourteenth story and opens story 214.
        tap(list.getChildAt(13));
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(214, reader.getLongExtra("story_id", -1));
        assertEquals(200, reader.getIntExtra("source_id_extra", 0));

        // Back starts the home screen as well as finishing, rather than only closing.
        a.findViewById(R.id.back_button).performClick();
        assertEquals(NoticeNewsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
