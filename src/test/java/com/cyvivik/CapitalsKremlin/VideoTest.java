package com.cyvivik.CapitalsKremlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends Harness {

    @Test
    public void playsTheMovieThenADownloadedCopyAfterAProgressiveError() {
        String url = "http://127.0.0.1:8642/movies/metro-line.mp4";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("movie_url", url);
        VideoActivity a = launch(VideoActivity.class, i);
        final VideoView v = (VideoView) a.findViewById(R.id.video_view);
        assertEquals(url, shadowOf(v).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());

        // The app keeps its copies in the device's download folder.
        File copy = new File("/sdcard/download/metro-line.mp4");
        copy.getParentFile().mkdirs();
        copy.delete();
        try {
            a.onError(null, MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
            waitFor(() -> shadowOf(v).getVideoURIString().startsWith("file:"));
            assertEquals(Uri.fromFile(copy).toString(), shadowOf(v).getVideoURIString());
            assertTrue(copy.length() > 8);
        } finally {
            copy.delete();
        }
    }
}
