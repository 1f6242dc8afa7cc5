package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Harness {

    @Test
    public void widgetShowsTheLastHeadlineAndOpensIt() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager wm = AppWidgetManager.getInstance(app);
        int id = shadowOf(wm).createWidget(NNAppWidgetProvider.class, R.layout.nn_appwidget);

        NNApplication.setLastStory(app, 501, "Capital club wins the derby in extra time");
        View widget = shadowOf(wm).getViewFor(id);
        assertEquals("Capital club wins the derby in extra time",
                ((TextView) widget.findViewById(R.id.widget_headline)).getText().toString());
        widget.findViewById(R.id.widget).performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(501, reader.getLongExtra("story_id", -1));
        assertEquals(400, reader.getIntExtra("source_id_extra", 0));

        new NNAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        waitFor(() -> Settings.isInit() && Settings.instance().getWidgetEnabled());
        new NNAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        waitFor(() -> !Settings.instance().getWidgetEnabled());
        assertFalse(Settings.getAlertsOrWidgetEnabled(app));
    }
}
