/*
 * Drives the camera scan screen. Messages from the shared BrandmarkScanner arrive in
 * handleServiceMessage, which updates the flags scanning, cancelled and previewReady and calls
 * switchState with a state number. A scan outcome is first stored in state (5 success, 6 not
 * verified, 4 home) and a stop is requested. When message 3107 arrives, or 3106 with no preview
 * pending, switchState(state) carries out that stored outcome. Surface callbacks size the preview
 * and pick an overlay before switchState(3) starts it, and scan codes drive a HUD hint (with
 * optional sound) and a percentage bar.
 */
package com.dorrero.android.demoapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import brandmark.BrandmarkScanner;

import com.dorrero.android.brandmarkapp.R;

public class ScanActivity extends Activity implements SurfaceHolder.Callback, AlphaAnimation.AnimationListener {
    // View data
    private int fadeDuration = 1300;
    /**
     * True while the preview fills the surface. surfaceChanged clears it for a square preview, and
     * the value is passed to startPreview.
     */
    private boolean autoSize = true;
    private SparseIntArray imageIds;
    private ImageView hudImage;
    /**
     * True when no hint is animating. It is set false when a hint starts and back to true only
     * when fadeOut ends, so new hints are dropped while one is showing.
     */
    private boolean hudIdle;
    /**
     * Last two codes seen for the hints that must repeat. -1 means none.
     */
    private int currentCode;
    private int previousCode;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;
    private ProgressBar progressBar;
    private ProgressBar spinner;
    private TextView progressText;

    // Audio data
    private Handler handler;
    private MediaPlayer player;
    private SparseIntArray soundIds;

    // Service data
    private BrandmarkScanner scanService;
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    // App data
    private int state = 4;
    private boolean scanning = false;
    private boolean cancelled = false;
    private int progress = 0;
    /**
     * Raw resource ids indexed by scanService.getPromoIndex(), so that index has to be 0, 1 or 2.
     */
    private int[] promoSounds = new int[3];
    /**
     * Chooses what message 3106 does. True restarts the preview through switchState(3); false ends
     * the scan with the stored state.
     */
    private boolean previewReady = true;
    private boolean cameraPermitted;
    private int overlayId = R.drawable.overlayfull;


    /**
     * Acts on a state number, and numbers not listed do nothing. Cases 4 to 6 start another
     * activity but do not finish this one.
     */
    private void switchState(int newState) {
        switch (newState) {
            case 0: {
                // Reset the pending state
                state = 4;
                // Without camera permission, a stop is requested at once.
                if (!cameraPermitted)
                    switchState(2);
                break;
            }
            case 1: {
                // Hides the spinner that has been visible since onCreate. Message 3104 reaches
                // this only while not already scanning.
                spinner.setVisibility(View.INVISIBLE);
                scanService.startScan();
                break;
            }
            case 2: {
                scanService.requestStop();
                break;
            }
            case 3: {
                // Works as a toggle. A running preview is stopped with previewReady set to true;
                // if a 3106 message then arrives, it is routed back here and starts a fresh
                // preview with the current holder, overlay and size.
                if (scanService.isPreviewRunning()) {
                    previewReady = true;
                    scanService.requestStop();
                }
                else {
                    // Cleared before starting, so a 3106 that arrives during this preview ends the
                    // scan instead of restarting it.
                    previewReady = false;
                    SurfaceHolder holder = ((SurfaceView) findViewById(R.id.svCamera)).getHolder();
                    scanService.startPreview(holder, overlayId, autoSize);
                }
                break;
            }
            case 4: {
                // Back to home page
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case 5: {
                // Authentic result, with a promo video if ads are enabled
                Intent intent;
                // With ads on, AdsVideoActivity gets a promo raw resource id as "PATH", along with
                // the same RESULT and AUDIO extras.
                if (scanService.isAdsEnabled()) {
                    intent = new Intent(getApplicationContext(), AdsVideoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("PATH", promoSounds[scanService.getPromoIndex()]);
                }
                else {
                    intent = new Intent(getApplicationContext(), ResultActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                // This 316, and the 315 below, are compared with 316 by ResultActivity to pick its
                // animation.
                intent.putExtra("RESULT", 316);
                intent.putExtra("AUDIO", scanService.isAudioEnabled());
                startActivity(intent);
                break;
            }
            case 6: {
                // Not verified result
                Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("RESULT", 315);
                intent.putExtra("AUDIO", scanService.isAudioEnabled());
                startActivity(intent);
                break;
            }
            case 7: {
                // cancelled is set before cancelScan, so a 3106 that arrives afterwards does not
                // run the stored state.
                cancelled = true;
                scanService.cancelScan(-1);
                break;
            }
            default: {
                break;
            }
        }
    }

    private boolean hasPermission(String item) {
        return ContextCompat.checkSelfPermission(this, item) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkCameraPermission() {
        // Stored for case 0, which checks the flag again before doing anything.
        cameraPermitted = hasPermission(Manifest.permission.CAMERA);
        switchState(!cameraPermitted ? 2 : 0);
    }

    /**
     * Maps a scanner code to a HUD hint, progress or an outcome. Codes 0 to 99 are progress
     * percentages, and any other code that is not listed is ignored.
     */
    private void handleScanCode(int code, Bundle bundle) {
        switch (code) {
            case 300:
            case 310:
            case 318: {
                break;
            }

            // HUD hints
            case 304:
            case 306:
            case 307:
            case 308:
            case 309:
            case 321:
            case 331: {
                updateHud(code);
                break;
            }

            case 317:
            case 326: {
                // -1 puts the HUD back to the empty image, but only if no hint is animating. The
                // bar is filled to 100.
                updateHud(-1);
                showProgress(100);
                break;
            }

            // Errors
            case 301:
            case 302:
            case 303:
            case 305:
            case 315: {
                showProgress(0);
                updateHud(-1);
                // The outcome is stored, not acted on here. The stop request leads to a later 3107
                // or 3106 message, which calls switchState(state).
                state = 6;
                switchState(2);
                break;
            }

            // Success
            case 316: {
                showProgress(0);
                updateHud(-1);
                state = 5;
                switchState(2);
                break;
            }
            default: {
                if (code >= 0 && code < 100) {
                    // Progress
                    updateHud(322);
                    showProgress(code);
                }
                break;
            }
        }
    }

    /**
     * Maps BrandmarkScanner message codes to flag changes and state moves. 3103 carries a scan
     * code in its arg, and codes that are not listed are ignored.
     */
    private void handleServiceMessage(BrandmarkScanner.ScanResult msg) {
        switch (msg.getCode()) {
            case 3102: {
                handleDataMessage((Bundle)msg.getData());
                break;
            }
            case 3103: {
                handleScanCode(msg.getArg(), (Bundle)msg.getData());
                break;
            }
            case 3104: {
                // The scanning flag keeps repeated 3104 messages from starting the scan more than
                // once.
                if (!scanning) {
                    scanning = true;
                    switchState(1);
                }
                break;
            }
            case 3105: {
                scanning = true;
                cancelled = false;
                // Resetting state to 4 means a stop without a result leads back to HomeActivity.
                state = 4;
                break;
            }
            case 3106: {
                // If no preview restart is pending, the stored outcome runs only once. cancelled
                // guards it, and the same flag also blocks it after a cancel.
                if (previewReady)
                    switchState(3);
                else if (!cancelled) {
                    cancelled = true;
                    scanning = false;
                    switchState(state);
                }
                break;
            }
            case 3107: {
                scanning = false;
                switchState(state);
                break;
            }
            // 3111 and 3113 fall through to reset cancelled, and all three codes end in a stop
            // request.
            case 3111: {
                Bundle bundle = (Bundle)msg.getData();
                // Fall through
            }
            case 3113: {
                cancelled = false;
                // Fall through
            }
            case 3109: {
                switchState(2);
                break;
            }
            case 3110: {
                scanning = false;
                break;
            }
            default: {
                break;
            }
        }
    }

    private void handleDataMessage(Bundle bundle) {
        // Do nothing yet
    }

    private void showProgress(int pct) {
        // Equal values are skipped. The runnable reads the field when it runs, so if several posts
        // queue up, each shows the latest value.
        if (progress != pct) {
            progress = pct;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                    progressBar.setSecondaryProgress(progress);
                    // Example: 0 shows an empty label, and 57 shows "57%".
                    progressText.setText(progress > 0 ? String.valueOf(progress) + "%" : "");
                }
            });
        }
    }

    /**
     * Shows one hint at a time. A hint starts only while hudIdle is true, then fades in and out
     * through onAnimationEnd before another can start.
     */
    private void updateHud(final int code) {
        if (code == 307 || code == 308 || code == 309 || code == 322)
        {
            // These hints are shown only when the same code comes twice in a row
            previousCode = currentCode;
            currentCode = code;
            // Example with the HUD idle: 308 followed by 308 shows the far hint, but 308, 307, 308
            // shows nothing, because each call compares only with the code just before it.
            if (hudIdle && previousCode == code) {
                // Both codes are reset after a hint shows, so the same code must again arrive
                // twice in a row to show it again.
                currentCode = -1;
                previousCode = -1;
                hudIdle = false;
                hudImage.setImageResource(imageIds.get(code, 326));
                hudImage.startAnimation(fadeIn);
                if (scanService.isAudioEnabled()) {
                    // Any sound still held is released first, so only the newest hint's sound
                    // remains. Creating and starting the player are posted to a Handler on the
                    // current thread.
                    new Handler().post(new Runnable() {
                        public void run() {
                            if (player != null) {
                                player.release();
                                player = null;
                            }
                            player = MediaPlayer.create(getApplicationContext(), soundIds.get(code, 326));
                            if (player != null) player.start();
                        }
                    });
                }
            }
        }
        else if (code == 304 || code == 306 || code == 331 || code == 321)
        {
            // These codes show on their first arrival, as long as no hint is animating.
            if (hudIdle) {
                currentCode = code;
                hudIdle = false;
                hudImage.setImageResource(imageIds.get(code, 326));
                hudImage.startAnimation(fadeIn);
                if (scanService.isAudioEnabled()) {
                    new Handler().post(new Runnable() {
                        public void run() {
                            if (player != null) {
                                player.release();
                                player = null;
                            }
                            player = MediaPlayer.create(getApplicationContext(), soundIds.get(code, 326));
                            if (player != null) player.start();
                        }
                    });
                }
            }
        }
        else if (code == -1 && hudIdle) {
            // Reached only while idle, so a running fade is never cut short. Setting currentCode
            // to -1 also breaks any pending repeat.
            currentCode = code;
            hudImage.setImageResource(imageIds.get(326));
            hudIdle = true;
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder) {
        // Nothing here?
    }

    /**
     * Picks the overlay and preview size, then starts the preview through switchState(3) only once
     * the surface has the size it wants. Otherwise it returns and waits for the next call.
     */
    @Override
    public void surfaceChanged( SurfaceHolder holder,  int format,  int width,  int height) {
        RelativeLayout rlPreviewContainer = (RelativeLayout)findViewById(R.id.rlPreviewContainer);
        if (rlPreviewContainer == null)
            switchState(2);
        // Square mode is used when the scanner is not full screen or autoSize was already cleared;
        // once cleared, it stays false. The side is 90% of the container's shorter edge; for
        // example, a 1080 by 1600 container gives 972.
        if (!scanService.isFullScreen() || !autoSize) {
            autoSize = false;
            overlayId = scanService.isBarcodeEnabled() ? R.drawable.overlaybarcode : R.drawable.overlay;
            int size = (int)(Math.min(rlPreviewContainer.getWidth(), rlPreviewContainer.getHeight()) * .9f);
            if (size != width || size != height) {
                // Changing the fixed size leads to another surfaceChanged with the new size, and
                // that call goes on to start the preview.
                holder.setFixedSize(size, size);  // Force a new layout container
                return;
            }
        }
        else {
            autoSize = true;
            // Surface height over width. Example: 1080 by 2160 gives 2.0 and the long overlay,
            // 1080 by 1920 gives about 1.778 and the full overlay, and anything under 1.7 gets the
            // wide one.
            float ratio = (float)holder.getSurfaceFrame().height() / (float)holder.getSurfaceFrame().width();
            overlayId = (ratio >= 1.92) ? R.drawable.overlaylong : (ratio >= 1.7) ? R.drawable.overlayfull : R.drawable.overlaywide;
            // The preview starts only for ratios inside these narrow bands. For example, 1.778
            // starts it, while 2.0 picks an overlay but returns without starting.
            if (!((ratio >= 1.77 && ratio <= 1.78) || (ratio >= 1.92 && ratio <= 1.94) || (ratio >= 1.67 && ratio <= 1.68))) {
                return;
            }
        }
        switchState(3);
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder) {
        // Tell service to stop preview
        switchState(2);
    }


    @Override
    public void onBackPressed() {
        // Stop the preview instead of leaving
        switchState(2);
    }


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // Add service first
        handler = new Handler();
        scanService = BrandmarkScanner.getInstance(getApplicationContext());
        // The listener is kept in a field so onDestroy can pass the same object to
        // unregisterListener.
        scanService.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override public void onResult(BrandmarkScanner.ScanResult message) {
                handleServiceMessage(message);
            }
        });

        SurfaceView surface = (SurfaceView)findViewById(R.id.svCamera);
        surface.getHolder().addCallback(this);
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Taps ask the scanner to focus. Returning true consumes the whole gesture.
                    scanService.focus();
                }
                return true;
            }
        });

        // Setup UI in Scan activity
        hudImage = (ImageView)findViewById(R.id.ivHUD);
        // HUD image per hint code. 326 is the empty image used whenever the HUD clears.
        imageIds = new SparseIntArray();
        imageIds.append(304, R.drawable.wrong);
        imageIds.append(306, R.drawable.steep);
        imageIds.append(307, R.drawable.close);
        imageIds.append(308, R.drawable.far);
        imageIds.append(309, R.drawable.glare);
        imageIds.append(326, R.drawable.empty);
        imageIds.append(322, R.drawable.detected);
        imageIds.append(331, R.drawable.barcode2);
        imageIds.append(321, R.drawable.poor);
        // Sound resource per hint code, which updateHud plays when audio is enabled.
        soundIds = new SparseIntArray();
        soundIds.append(304, R.drawable.wrong);
        soundIds.append(306, R.raw.toosteep);
        soundIds.append(307, R.raw.tooclose);
        soundIds.append(308, R.raw.toofar);
        soundIds.append(309, R.raw.glare);
        soundIds.append(326, R.drawable.empty);
        soundIds.append(322, R.drawable.empty);
        soundIds.append(331, R.drawable.empty);
        soundIds.append(321, R.drawable.empty);

        hudImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scanService.focus();
                }
                return true;
            }
        });

        // Initialize animation
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(fadeDuration);
        // Both fades report to this activity's onAnimationEnd, which chains fadeIn to fadeOut.
        fadeIn.setAnimationListener(this);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(fadeDuration);
        fadeOut.setAnimationListener(this);

        // Progress bar
        progressBar = (ProgressBar)findViewById(R.id.pbScanProgress);
        progressText = (TextView)findViewById(R.id.tvScanPct);

        // Spinner
        spinner = (ProgressBar)findViewById(R.id.pbScan);
        // The spinner stays visible until switchState(1) hides it when the scan starts.
        spinner.setVisibility(View.VISIBLE);

        // Stop button
        ImageButton stopButton = (ImageButton)findViewById(R.id.ibStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchState(2);
            }
        });

        // Other initializations
        state = 4;
        // The HUD starts idle with no previous code, so the first hint can show right away.
        hudIdle = true;
        currentCode = -1;
        // getPromoIndex() selects from these three slots by position.
        promoSounds[0] = R.raw.promo2c;
        promoSounds[1] = R.raw.promo3;
        promoSounds[2] = R.raw.promo;

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The end of fadeOut is the one place where hudIdle returns to true and the hint sound is
     * released.
     */
    @Override
    public void onAnimationEnd( Animation animation) {
        if (animation == fadeIn) {
            hudImage.startAnimation(fadeOut);
        }
        else if (animation == fadeOut) {
            hudImage.setImageResource(imageIds.get(326, 326));
            hudIdle = true;
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    @Override
    public void onAnimationRepeat( Animation animation) {
        // Nothing
    }

    @Override
    public void onAnimationStart( Animation animation) {
        // Nothing
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including leaving for a result screen, requests a stop.
        switchState(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, and a stop is requested when permission is missing.
        checkCameraPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        scanService.unregisterListener(listener);
    }
}
