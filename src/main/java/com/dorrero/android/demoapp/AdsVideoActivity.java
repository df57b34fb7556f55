/*
 * Plays a raw video resource on a SurfaceView, then leaves for ResultActivity if the video ran to
 * the end, or for HomeActivity otherwise. The intent supplies the video id, a result code and an
 * audio flag, and the last two go to ResultActivity only after completion. A new MediaPlayer is
 * built each time the surface is created and released when the surface or the activity is
 * destroyed. Playback waits until both onPrepared and a non-zero onVideoSizeChanged have fired, in
 * either order. The later of the two fits the surface and seeks to the saved position, and
 * onSeekComplete starts the player.
 */
package com.dorrero.android.demoapp;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.dorrero.android.brandmarkapp.R;

@SuppressWarnings("deprecation")
public class AdsVideoActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener,
        SurfaceHolder.Callback {

    /**
     * Null between releasePlayer and the next surfaceCreated; each player is built in
     * startPlayback and owned until releasePlayer.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    /**
     * Read from the "RESULT" extra, where -100 marks it missing; otherwise it is passed to
     * ResultActivity unchanged.
     */
    private int resultCode;
    private boolean audioOn;
    private int videoResId;
    /**
     * Playback position in milliseconds, taken when playback pauses and restored from the "pos"
     * key; each new player seeks here before it starts.
     */
    private int savedPosition = 0;
    private boolean finishedPlaying;

    /**
     * Holds the size the player reports, then the size adjustAspectRatio fits to the layout; both
     * dimensions go back to 0 for every new player.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Together with playerPrepared, this gates applyVideoSizeAndSeek, which runs only once both
     * are true.
     */
    private boolean videoSizeKnown = false;
    private boolean playerPrepared = false;

    // --- Activity ---

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_row);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        // Playback starts from surfaceCreated rather than here, because setDisplay needs a surface
        // that exists.
        surfaceHolder.addCallback(this);

        // The defaults -1 and -100 mark missing extras and are checked just below.
        videoResId = getIntent().getIntExtra("PATH", -1);
        resultCode = getIntent().getIntExtra("RESULT", -100);
        audioOn = getIntent().getBooleanExtra("AUDIO", false);
        finishedPlaying = false;

        // finishedPlaying stays false until the video completes, so a missing extra, or back
        // before the end, sends the user to HomeActivity.
        if (videoResId == -1 || resultCode == -100) {
            onBackPressed();
        }

        // Only a recreated activity has saved state; its position replaces the default of 0.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("pos", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the pause point so the player built for the next surface resumes there.
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePlayer does nothing to a null player, so calling it after surfaceDestroyed has
        // already released is harmless.
        releasePlayer();
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Only pausePlayback updates savedPosition, so this stores the last pause point.
        saveInstanceState.putInt("pos", savedPosition);
    }

    @Override
    public void onBackPressed() {
        // This is also the exit for completion, missing extras and player failures; CLEAR_TOP
        // drops any screens above the target if it is already in the task.
        Intent intent;
        if (finishedPlaying) {
            intent = new Intent(getApplicationContext(), ResultActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("RESULT", resultCode);
            intent.putExtra("AUDIO", audioOn);
        } else {
            intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        finish();
    }

    // --- MediaPlayer lifecycle ---

    private void startPlayback() {
        // Clears the size and prepared gates so callbacks from the new player start the wait
        // afresh.
        resetPlayerState();
        try {
            // create returns null on failure; one more attempt is made before leaving through
            // onBackPressed.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), videoResId);
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), videoResId);
            }

            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
            } else {
                onBackPressed();
            }
        } catch (Exception e) {
            onBackPressed();
        }
    }

    private void pausePlayback() {
        // A player that is not playing is left alone, and savedPosition keeps its earlier value.
        if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            savedPosition = mediaPlayer.getCurrentPosition();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Clearing the field makes pausePlayback and a second release skip the freed player.
            mediaPlayer = null;
        }
        resetPlayerState();
    }

    // --- Player callbacks ---

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Must be set before onBackPressed, which picks ResultActivity from it.
        finishedPlaying = true;
        onBackPressed();
    }

    @Override
    public void onPrepared(MediaPlayer p) {
        playerPrepared = true;
        if (videoSizeKnown) {
            applyVideoSizeAndSeek();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
        // A zero size means the size is still unknown; skipping it keeps adjustAspectRatio from
        // dividing by zero.
        if (w == 0 || h == 0) {
            return;
        }
        videoSizeKnown = true;
        videoWidth = w;
        videoHeight = h;
        if (playerPrepared) {
            applyVideoSizeAndSeek();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    }

    @Override
    public void onSeekComplete(MediaPlayer arg) {
        // The seek from applyVideoSizeAndSeek lands here, so playback begins at savedPosition.
        mediaPlayer.start();
    }

    // --- SurfaceHolder callbacks ---

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        startPlayback();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // The next surface gets a new player, which seeks back to the saved position.
        releasePlayer();
    }

    // --- Video sizing ---

    private void applyVideoSizeAndSeek() {
        // Must run first, since it overwrites videoWidth and videoHeight with the fitted size that
        // setFixedSize uses.
        adjustAspectRatio();
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        // A player that is already playing is not sent back to savedPosition by a later size
        // change.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(savedPosition);
        }
    }

    /**
     * Fits the video into rlVideo while keeping its aspect ratio, using the full width when the
     * height fits. For example, a 1920x1080 video in a 1080x1920 layout becomes 1080x607. In a
     * 1080x500 layout the height of 607 is too tall, so the width drops one pixel at a time until
     * it reaches 890, where the height is 500.
     */
    private void adjustAspectRatio() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlVideo);
        // Without the layout, the size the player reported is used unchanged.
        if (layout == null) {
            return;
        }

        int hBound = layout.getWidth() / videoWidth;
        int vBound = layout.getHeight() / videoHeight;
        float defaultAspect = ((float) videoWidth / (float) videoHeight);
        float newAspect = defaultAspect;
        int newWidth = layout.getWidth();
        int newHeight = (int) (newWidth / defaultAspect);

        // The loop also stops when the height reaches 0; if no width fits, the fields keep the
        // reported size.
        if (newHeight > layout.getHeight()) {
            boolean adjusted = true;
            do {
                newWidth--;
                newHeight = (int) (newWidth / newAspect);
                if ((newHeight <= layout.getHeight()) && (newHeight > 0)) {
                    videoWidth = newWidth;
                    videoHeight = newHeight;
                    adjusted = false;
                }
            } while (adjusted && (newHeight > 0));
        } else {
            videoWidth = newWidth;
            videoHeight = newHeight;
        }
    }

    private void resetPlayerState() {
        // The size is zeroed along with the gates so no size from the previous player is used.
        videoWidth = 0;
        videoHeight = 0;
        playerPrepared = false;
        videoSizeKnown = false;
    }
}
