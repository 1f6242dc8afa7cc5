/*
 * Robolectric tests of reporting: ReportPickerActivity's two buttons, and ReportActivity's draft
 * keeping, validation, attachments and upload. Attachments arrive the way a gallery would return
 * them: attach clicks the menu and gallery buttons, takes the ACTION_GET_CONTENT request the
 * activity started, and delivers a result carrying the item's URI between a pause and a resume.
 * After a send, the tests read what the server saved through lastReport and message. VideoGallery
 * is registered under the media authority so that a content URI resolves to a file on disk.
 */
package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.EditText;

import com.cyvivik.CapitalsKremlin.support.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends Harness {

    /**
     * open waits until Settings is initialised and the activity is idle, so a restored draft is
     * already in the fields when a test reads them.
     */
    static ActivityController<ReportActivity> open() {
        ActivityController<ReportActivity> c = Robolectric.buildActivity(ReportActivity.class).setup();
        final ReportActivity a = c.get();
        waitFor(() -> Settings.isInit() && !a.inProgress());
        return c;
    }

    /** A picture of the given size where the app keeps camera pictures. */
    static Uri picture(String name, int size) throws Exception {
        // The path is relative to the working directory, mkdirs creates the folder on first use,
        // and the content is all zero bytes of the requested size.
        File f = new File("target/sdcard/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return Uri.fromFile(f);
    }

    /** Attaches the file as the photo gallery would hand it back. */
    static void attachPhoto(ActivityController<ReportActivity> c, Uri photo) {
        attach(c, R.id.photo_button, R.id.photo_gallery_button, photo);
    }

    /** Opens the attachment menu, picks its gallery and gets the item back from it. */
    static void attach(ActivityController<ReportActivity> c, int menu, int gallery, Uri item) {
        ReportActivity a = c.get();
        a.findViewById(menu).performClick();
        a.findViewById(gallery).performClick();
        // The recorded request is needed to address the result to it in receiveResult below.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // The result is delivered while the activity is paused and is followed by a resume, as
        // when returning from another app.
        c.pause();
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(item));
        c.resume();
    }

    /** The video gallery: hands out the one file it holds for any of its content URIs. */
    public static class VideoGallery extends ContentProvider {
        /**
         * The field is static so that a test can set the file before the provider is set up, and
         * every URI is served from this one file.
         */
        static File video;
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri and mode arguments are ignored, and the file is always opened read-only.
            return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every item reports the video/3gpp type.
         */
        @Override public String getType(Uri uri) { return "video/3gpp"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The folder of the last report the stub server saved (report1, report2, ...). */
    static File lastReport() {
        // The number of entries is taken as the latest index: with report1 and report2 present
        // this returns report2, so the folder must hold only report folders numbered without gaps.
        return new File(REPORTS, "report" + REPORTS.list().length);
    }

    static String message(File report) throws Exception {
        // message.txt in the report folder is read as UTF-8.
        return new String(Files.readAllBytes(new File(report, "message.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pickerLeadsToReportOrCall() {
        ReportPickerActivity p = launch(ReportPickerActivity.class, null);
        p.findViewById(R.id.report_button).performClick();
        assertEquals(ReportActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // The call button starts ACTION_CALL directly with a tel: URI.
        p.findViewById(R.id.call_button).performClick();
        Intent call = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
    }

    @Test
    public void draftWithPhotoIsKeptThenSentAsMultipart() throws Exception {
        ActivityController<ReportActivity> c = open();
        ((EditText) c.get().findViewById(R.id.report_msg)).setText("Water main burst on Bridge Street");
        attachPhoto(c, picture("bridge.jpg", 2048));
        // The attachments button label counts attachments, so one photo gives "1 attachments".
        assertEquals("1 attachments", ((Button) c.get().findViewById(R.id.attachments_button)).getText().toString());
        // The activity is destroyed and a new one opened to check that the typed message survives
        // as a draft.
        c.pause().stop().destroy();

        final ReportActivity a = open().get();
        assertEquals("Water main burst on Bridge Street", ((EditText) a.findViewById(R.id.report_msg)).getText().toString());
        a.findViewById(R.id.send_button).performClick();
        // The wait ends when the activity is finishing, which here follows a successful send.
        waitFor(() -> a.isFinishing());

        File sent = lastReport();
        assertEquals("Water main burst on Bridge Street", message(sent));
        assertArrayEquals(new byte[2048], Files.readAllBytes(new File(sent, "bridge.jpg").toPath()));
        // After a successful send, the stored draft message is empty.
        assertEquals("", Settings.instance().getReportMsg());
    }

    @Test
    public void emptyReportIsRefused() {
        ReportActivity a = open().get();
        // With no message and no attachments, sending is refused with an error dialog and the
        // activity stays open.
        a.findViewById(R.id.send_button).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.error_report_invalid), shadowOf(dlg).getTitle());
        assertFalse(a.isFinishing());
    }

    @Test
    public void attachmentOverOneMegabyteIsRefusedThenTheEditedReportIsSent() throws Exception {
        ActivityController<ReportActivity> c = open();
        final ReportActivity a = c.get();
        EditText msg = (EditText) a.findViewById(R.id.report_msg);
        msg.setText("Crane fell over at the tram depot");
        // This is one byte over 1024 * 1024 = 1048576, the smallest size beyond one megabyte.
        attachPhoto(c, picture("big.jpg", 1024 * 1024 + 1));
        a.findViewById(R.id.send_button).performClick();
        waitFor(() -> !a.inProgress());
        // The size error is checked only after the activity is no longer in progress, as an alert
        // titled from error_report_file_size_title.
        assertEquals(a.getString(R.string.error_report_file_size_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(a.isFinishing());

        // Removing the attachment and editing the text lets the second send go through, and the
        // saved message must be the edited text.
        a.findViewById(R.id.attachments_button).performClick();
        a.findViewById(R.id.attachments_remove_button).performClick();
        msg.setText("Crane at the tram depot: nobody hurt");
        a.findViewById(R.id.send_button).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals("Crane at the tram depot: nobody hurt", message(lastReport()));
    }

    @Test
    public void videoFromTheGalleryIsPostedWithThePhoto() throws Exception {
        byte[] clip = new byte[5000];
        // The byte cast makes the values cycle from 0 to 255 and wrap, so unlike the all-zero
        // photos, a reordered or shifted copy would fail the comparison.
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) i;
        VideoGallery.video = new File("target/gallery/42.3gp");
        VideoGallery.video.getParentFile().mkdirs();
        Files.write(VideoGallery.video.toPath(), clip);
        Robolectric.setupContentProvider(VideoGallery.class, "media");

        ActivityController<ReportActivity> c = open();
        final ReportActivity a = c.get();
        ((EditText) a.findViewById(R.id.report_msg)).setText("Ferry pier lights out at the harbour since Monday");
        attachPhoto(c, picture("harbour-pier.jpg", 3000));
        // The video is picked by content URI rather than by file, so its bytes come through
        // VideoGallery.openFile.
        attach(c, R.id.video_button, R.id.video_gallery_button, Uri.parse("content://media/external/video/media/42"));
        a.findViewById(R.id.send_button).performClick();
        waitFor(() -> a.isFinishing());

        File sent = lastReport();
        assertArrayEquals(new byte[3000], Files.readAllBytes(new File(sent, "harbour-pier.jpg").toPath()));
        // The photo is saved under its own file name, while the video is saved as item1.3gp.
        assertArrayEquals(clip, Files.readAllBytes(new File(sent, "item1.3gp").toPath()));
    }
}
