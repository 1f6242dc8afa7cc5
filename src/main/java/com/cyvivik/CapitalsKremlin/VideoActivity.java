/*
 * Plays a movie whose URL arrives in the launching intent, first as a stream and, when the player
 * says the stream can't be played progressively, from a downloaded copy. onResume reads the URL on
 * every resume and starts playback, and onNewIntent swaps in a new URL for the next resume. On
 * that error, onError tries a file under /sdcard/download named after the URL's last path segment.
 * If there is none, it asks NoticeServer to download the movie and shows progress, and
 * mDownloadHandler retries the file when the download reports back. The activity finishes when
 * playback completes, when the done button is pressed or when the error dialog is dismissed.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyvivik.CapitalsKremlin.support.NoticeServer;

import java.io.File;

public class VideoActivity extends NNActivity implements MediaPlayer.OnErrorListener {
    public static final String MOVIE_KEY = "movie_url";

    private VideoView mVideoView;
    private Uri mMovieUri = null;
    private LinearLayout mProg;
    private MediaController mController;
    private ImageButton mDoneButton;

    /**
     * Ties the done button to the controller: it is disabled while the playback controls are
     * showing and enabled again as they hide.
     */
    private class VideoController extends MediaController {
        public VideoController(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public VideoController(Context context, boolean useFastForward) {
            super(context, useFastForward);
        }

        public VideoController(Context context) {
            super(context);
        }

        @Override
        public void show() {
            super.show();
            mDoneButton.setEnabled(false);
        }

        @Override
        public void show(int timeout) {
            super.show(timeout);
            mDoneButton.setEnabled(false);
        }

        @Override
        public void hide() {
            // The button is enabled before the controls go away, so it is usable as soon as they
            // vanish.
            mDoneButton.setEnabled(true);
            super.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        mVideoView = (VideoView) findViewById(R.id.video_view);

        mController = new VideoController(this);
        mVideoView.setMediaController(mController);
        mVideoView.setOnErrorListener(this);

        mProg = (LinearLayout) findViewById(R.id.video_prog_panel);
        mDoneButton = (ImageButton) findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hides the progress panel that onResume shows. Looping is off so that the end of the
        // movie reaches onCompletion, which closes the activity.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProg.setVisibility(View.INVISIBLE);
                mp.setLooping(false);
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each resume, so coming back to the activity calls setVideoURI and start
        // again with the intent's current URL.
        final String movieUrl = getIntent().getStringExtra(MOVIE_KEY);
        if (movieUrl != null) {
            mMovieUri = Uri.parse(movieUrl);
            mVideoView.setVideoURI(mMovieUri);
            mVideoView.requestFocus();
            mVideoView.start();
        }
        mDoneButton.setEnabled(true);
        // Shown even when there is no URL. Only onPrepared, onError's playFile path or
        // showVideoError hide it again.
        mProg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Ends any download started by onError, so it does not keep running while the activity is
        // in the background.
        NoticeServer.instance(getApplicationContext()).stopVideoDownload();
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String url = intent.getStringExtra(MOVIE_KEY);
        // The old URL is removed first, so a new intent without a URL leaves none, and the next
        // onResume plays nothing.
        getIntent().removeExtra(MOVIE_KEY);
        if (url != null) {
            getIntent().putExtra(MOVIE_KEY, url);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only this error code leads to the download fallback. Every other code, and any exception
        // thrown by the fallback, shows the error dialog.
        if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            try {
                if (!playFile()) {
                    NoticeServer.instance(getApplicationContext()).downloadVideoAsync(mMovieUri, mDownloadHandler);
                    startProgress(
                            getResources().getString(R.string.video_downloading_title),
                            getResources().getString(R.string.video_downloading));
                }
            } catch (Exception e) {
                Log.e("VideoActivity.onError", "*** Problem with movie uri: " + mMovieUri + " ***");
                showVideoError();
            }
        } else {
            showVideoError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener, which would finish the activity.
        return true;
    }

    /**
     * Built during construction on the main thread, so download results are handled there and can
     * touch the views.
     */
    private Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any msg.what but RESULT_SUCCESS counts as a failed download. On success, it still
            // fails if the file cannot be read.
            if (!isDead() && (msg.what != NoticeServer.RESULT_SUCCESS || !playFile())) {
                showVideoError();
            }
        }
    };

    private boolean playFile() {
        boolean playing = false;
        try {
            final File f = new File("/sdcard/download/" + mMovieUri.getLastPathSegment());
            if (!f.canRead()) {
                playing = false;
            } else {
                mVideoView.setVideoURI(Uri.fromFile(f));
                mVideoView.requestFocus();
                mVideoView.start();
                stopProgress();
                playing = true;
            }
        } catch (Exception e) {
            // Doesn't matter what happened, just assume it wasn't there
        }
        return playing;
    }

    private void showVideoError() {
        if (!isDead()) {
            stopProgress();
            // The dialog uses NNActivity.getLastSelected() as its context, not this activity,
            // while its OK button finishes this activity.
            AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
                    .setTitle(getResources().getString(R.string.error_video_title))
                    .setMessage(getResources().getString(R.string.error_video))
                    .setNegativeButton(getResources().getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    );
            dlg.show();
        }
    }
}
