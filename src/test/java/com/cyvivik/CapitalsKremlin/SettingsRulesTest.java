package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;

import com.cyvivik.CapitalsKremlin.support.SectionList;
import com.cyvivik.CapitalsKremlin.support.Settings;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest extends Harness {

    static Settings loaded() {
        Settings.initSettings(RuntimeEnvironment.getApplication(), new Handler());
        waitFor(Settings::isInit);
        return Settings.instance();
    }

    static void storeOrder(String json) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.prefs), 0).edit().putString("sections", json).commit();
    }

    @Test
    public void groupTreeNestsGroupsDropsEmptyOnesAndKeepsWhatPrecedesABadLeaf() throws Exception {
        Settings s = loaded();
        SectionList root = s.buildGroupTree(new JSONObject(
                "{\"Categories\":[\"A\",{\"G\":[\"B\",\"C\"]},{\"Empty\":[]},\"D\"]}"));
        assertEquals("Categories", root.getName());
        assertEquals(Arrays.asList("A", "G", "D"), root.getFlatChildList());
        assertEquals(root, ((SectionList) root.getChild(1)).getParent());
        assertEquals(Arrays.asList("B", "C"), ((SectionList) root.getChild(1)).getFlatChildList());

        SectionList partial = s.buildGroupTree(new JSONObject("{\"Categories\":[\"A\",5,\"B\"]}"));
        assertEquals(2, partial.size());
    }

    @Test
    public void storedOrderIsKeptWhileItCoversTheLoadedSections() {
        storeOrder("[\"Weather\",\"World\",\"Top Stories\",\"Economy\",\"Tech\",\"Sports\",\"Opinion\"]");
        Settings s = loaded();
        assertEquals("Weather", s.getSections()[0]);
        s.moveSection("Opinion", 1);
        assertEquals("Opinion", s.getSection(1));

        clearSingletonsQuietly();
        assertArrayEquals(new String[] {"Weather", "Opinion", "World", "Top Stories", "Economy", "Tech", "Sports"},
                loaded().getSections());
    }

    @Test
    public void storedOrderMissingASectionIsRebuiltWithEnabledSectionsFirst() {
        storeOrder("[\"Weather\",\"World\"]");
        enableSections("Sports", "World");
        assertArrayEquals(new String[] {"World", "Sports", "Top Stories", "Economy", "Tech", "Opinion", "Weather"},
                loaded().getSections());
    }

    @Test
    public void fontMultiplierFollowsSizeAndDensity() {
        Settings s = loaded();
        assertEquals(1.0f, s.getFontMultiplier(), 0.001f);
        s.setFontSize(25);
        assertEquals(2.0f, s.getFontMultiplier(), 0.001f);
        ReflectionHelpers.setField(s, "mDensity", 1.5f);
        assertEquals(1.5f, s.getFontMultiplier(), 0.001f);
        ReflectionHelpers.setField(s, "mDensity", 0.75f);
        assertEquals(3.0f, s.getFontMultiplier(), 0.001f);
    }

    @Test
    public void twitterTokenAndReportAttachmentsReadBack() {
        Settings s = loaded();
        s.setTwitterToken(new String[] {"token", "secret"});
        assertArrayEquals(new String[] {"token", "secret"}, s.getTwitterToken());
        s.setTwitterToken(null);
        assertNull(s.getTwitterToken());

        Vector<Uri> files = new Vector<Uri>(Arrays.asList(Uri.parse("content://media/external/images/media/7"),
                Uri.parse("file:///sdcard/item1.3gp")));
        s.setReportAttachments(files);
        assertEquals(files, s.getReportAttachments());
        s.clearReportAttachments();
        assertEquals(0, s.getReportAttachments().size());
    }

    private void clearSingletonsQuietly() {
        try {
            clearSingletons();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Settings.create(RuntimeEnvironment.getApplication());
    }
}
