/*
 * Plays a video from a URL given in the launching intent, with a title, an optional start position
 * in milliseconds and a media controller. A loading dialog stays up until the stream is prepared,
 * and playback finishing closes the activity. pausedPosition is written on pause and when state is
 * saved. It decides, when the video is prepared, whether playback starts fresh from the start
 * position or stays paused, and it is sought back to on resume and restore.
 */
package com.dorvano.librarycore.ui.activity;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.dorvano.librarycore.R;
import com.dorvano.librarycore.dependency.log.Log;

public class NativePlayerActivity extends FragmentActivity {
    private VideoView videoView;
    private MediaController mediaController;
    private ProgressDialog progressDialog;
    /**
     * Start offset in milliseconds taken from the "position" extra; it is used only when the video
     * is prepared with no paused position.
     */
    private int startPosition = 0;
    /**
     * Zero means nothing has been paused yet; any other value is the last recorded position in
     * milliseconds.
     */
    private int pausedPosition = 0;

    private void onPlaybackCompleted(MediaPlayer mp) {
        // Closing on completion returns the user to the previous screen.
        finish();
    }

    private void onVideoPrepared(MediaPlayer mp){
        try {
            // The dialog is dismissed first, so the loading dialog is gone even if starting the
            // video throws.
            progressDialog.dismiss();
            if(pausedPosition == 0) {
                videoView.start();
                // Seeks after starting; for example, a position extra of 30000 begins playback 30
                // seconds in.
                if(startPosition > 0) {
                    videoView.seekTo(startPosition);
                }
            } else {
                // A nonzero paused position means the video was prepared again after a pause or a
                // restore, so it stays paused instead of restarting from the start offset.
                videoView.pause();
            }
        }
        catch (Exception e){
            Log.INSTANCE.error("NativePlayerActivity: Unable to load the stream Exception", e);
        }
        catch (Error e){
            Log.INSTANCE.error("NativePlayerActivity: Unable to load the stream Error", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nativeplayer);

        // The extras "title", "url" and "position" are all read from the launching intent.
        String title = getIntent().getExtras().getString("title");
        if(mediaController == null) mediaController = new MediaController(this);
        videoView = findViewById(R.id.video_view);

        // Show Loading Progress Dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage("Loading...");
        // Not cancelable, so only onVideoPrepared closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            startPosition = getIntent().getExtras().getInt("position", 0);
            // Init Media Controller
            videoView.setMediaController(mediaController);

            // Set video link
            Uri video = Uri.parse(getIntent().getExtras().getString("url"));
            // Loading begins here; the listeners set below run when the video is prepared and when
            // it completes.
            videoView.setVideoURI(video);

        } catch (Exception e) {
            Log.INSTANCE.error("NativePlayerActivity: Native Player is not playing", e);
        }
        videoView.requestFocus();

        // Close when playback ends; dismiss the dialog and start once the video is prepared
        videoView.setOnCompletionListener(mp -> {
            onPlaybackCompleted(mp);
        });

        videoView.setOnPreparedListener(mp -> {
            onVideoPrepared(mp);
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Recording the position here lets onResume and onVideoPrepared tell a return from pause
        // apart from a first start.
        pausedPosition = videoView.getCurrentPosition();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the key written by onSaveInstanceState; if the key is absent, getInt gives 0,
        // which counts as a fresh start.
        pausedPosition = savedInstanceState.getInt("Position");
        videoView.seekTo(pausedPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns to the position recorded at pause, also when a start position was given.
        if (pausedPosition != 0){
            videoView.seekTo(pausedPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the playback position to the savedInstanceState.
        super.onSaveInstanceState(savedInstanceState);
        // The position is stored both in the field and in the bundle, and then playback is paused.
        pausedPosition = videoView.getCurrentPosition();
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }

}
