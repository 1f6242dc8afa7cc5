/*
 * Boots the app through the launcher intent, so the home activity comes from the package manifest
 * rather than a class named in the code. It waits until the home screen has fully loaded and then
 * writes its visible text, plus any showing dialog, to standard output as an indented outline.
 */
package com.cyvivik.CapitalsKremlin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.Settings;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): starts the stub news server, then the app as a user would,
 * from the launcher, turning on the sections named in -Dsections first; prints the home screen
 * once it has loaded, and stops the server. Not a test: a plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends Harness {

    @Test
    public void run() throws Exception {
        NewsServer server = Harness.server();
        // Sections come as a comma-separated list: -Dsections=World,Tech enables two, while an
        // absent or empty property leaves the enabled sections as they are.
        String sections = System.getProperty("sections", "");
        if (!sections.isEmpty())
            enableSections(sections.split(","));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity finds this package's launcher activity, and its class name is loaded by
        // reflection; the unchecked cast relies on that class being NoticeNewsActivity or a
        // subclass of it.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<NoticeNewsActivity> home = (Class<NoticeNewsActivity>) Class.forName(info.activityInfo.name);
        final NoticeNewsActivity a = launch(home, main);
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.headline_list);
        // Both conditions must hold, no request in progress and one child per enabled section, so
        // a screen that is still loading is never printed.
        waitFor(() -> !a.inProgress() && list.getChildCount() == Settings.instance().getEnabledSections().length);

        StringBuilder out = new StringBuilder("\n");
        out.append(text(a.findViewById(R.id.main_title))).append("  [").append(text(a.findViewById(R.id.sub_title))).append("]\n");
        print(list, out, "  ");
        // A dialog that has already been dismissed is skipped; only one still showing is printed,
        // with its title and message.
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing())
            out.append("Dialog: ").append(shadowOf(dlg).getTitle()).append(" - ").append(shadowOf(dlg).getMessage()).append("\n");
        System.out.println(out);
        // Harness.server() may return null here, and in that case there is nothing to stop.
        if (server != null)
            server.stop();
    }

    /** Every visible text below the view, one a line, indented by depth. */
    private static void print(android.view.View v, StringBuilder out, String indent) {
        // A hidden or gone view is skipped together with everything below it.
        if (v.getVisibility() != android.view.View.VISIBLE)
            return;
        if (v instanceof TextView && text(v).length() > 0)
            out.append(indent).append(text(v)).append("\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), out, v.getId() == R.id.article_list ? indent + "  " : indent);
    }

    private static String text(android.view.View v) {
        return ((TextView) v).getText().toString();
    }
}
