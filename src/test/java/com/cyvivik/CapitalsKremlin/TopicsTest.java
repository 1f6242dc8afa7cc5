package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicsTest extends Harness {

    static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void tagCloudIsRankedAndATopicOpensItsSearch() {
        final TopicsActivity a = launch(TopicsActivity.class, null);
        final List<TextView> topics = new ArrayList<>();
        waitFor(() -> {
            topics.clear();
            texts(a.findViewById(R.id.topic_list), topics);
            return topics.size() > 0 && !a.inProgress();
        });
        assertEquals("diplomacy", topics.get(0).getText().toString());
        assertEquals("trade", topics.get(1).getText().toString());
        // Equal ranks go by tag, descending, where the server lists them ascending.
        assertEquals("transit", topics.get(3).getText().toString());
        assertEquals("summit", topics.get(4).getText().toString());
        assertTrue(topics.get(0).getTextSize() > topics.get(topics.size() - 1).getTextSize());
        assertEquals(Color.rgb(0, 0, 255), topics.get(0).getCurrentTextColor());

        topics.get(1).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("trade", search.getStringExtra("SearchString"));
        assertTrue(a.isFinishing());
    }
}
