/*
 * Shows the outcome of a scan passed in by intent. A "RESULT" extra of 316 plays the green
 * animation, and any other value plays the red one; if "AUDIO" is true, a matching sound plays
 * too. The three navigation buttons start invisible and are faded in by fadeIn each time the GIF
 * completes a loop, so they appear only after the animation has run once. The MediaPlayer is
 * released and nulled before leaving by back or by tapping the image, and again in onDestroy.
 */
package com.dorrero.android.demoapp;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.dorrero.android.brandmarkapp.R;

import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ResultActivity extends Activity {
    private AlphaAnimation fadeIn;
    /**
     * Length of the button fade-in, in milliseconds.
     */
    private int animationDuration = 100;
    private ImageButton scanAgainButton, settingsAgainButton, recordsAgainButton;
    private MediaPlayer player;
    private boolean restarting;

    @Override
    public void onBackPressed() {
        // Nulling the field after release keeps onDestroy and the image tap from releasing the
        // same player a second time.
        if (player != null) {
            player.release();
            player = null;
        }
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        // Result messages via intent
        int result = getIntent().getIntExtra("RESULT", -100);
        // -100 is the default when no "RESULT" extra was sent, and it is treated as nothing to
        // show.
        if (result == -100)
            onBackPressed();
        boolean playSound = getIntent().getBooleanExtra("AUDIO", false);

        // Result message
        GifImageView image = (GifImageView)findViewById(R.id.givResult);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the result image opens RecordActivity. It passes the same "ID" extra
                // that RecordsActivity fills with a row id, but here the value is -1.
                Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
                if (player != null) {
                    player.release();
                    player = null;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ID", -1);
                startActivity(intent);
                finish();
            }
        });
        GifDrawable gif = null;
        try {
            // 316 is the value ScanActivity sends for its success case. Every other value,
            // including its 315, takes the red branch.
            if (result == 316) {
                gif = new GifDrawable(getAssets(), "greenfull.gif");
                if (playSound) {
                    // The player is kept in a field so that later exits can stop and release it.
                    player = MediaPlayer.create(this, R.raw.authentic);
                    player.start();
                }
            } else {
                gif = new GifDrawable(getAssets(), "redfull.gif");
                if (playSound) {
                    player = MediaPlayer.create(this, R.raw.notverified);
                    player.start();
                }
            }
            image.setImageDrawable(gif);
        } catch (IOException e) {
            // If either GIF asset fails to load, the stack trace is printed and the user is sent
            // home.
            e.printStackTrace();
            onBackPressed();
        }
        if (gif != null) {
            // The listener fires at the end of every loop, so the buttons are faded in again on
            // each loop. The null checks guard fields that are assigned only further down in
            // onCreate.
            gif.addAnimationListener(new AnimationListener() {
                @Override public void onAnimationCompleted(int i) {
                    // Called at end of animation loop
                    if (scanAgainButton != null)
                        scanAgainButton.startAnimation(fadeIn);
                    if (settingsAgainButton != null)
                        settingsAgainButton.startAnimation(fadeIn);
                    if (recordsAgainButton != null)
                        recordsAgainButton.startAnimation(fadeIn);
                }
            });
        }

        // Scan again button
        scanAgainButton = (ImageButton)findViewById(R.id.ibScanAgain);
        // The buttons start hidden. fadeIn's onAnimationStart is the only place that makes them
        // visible, so they show only after the GIF's first loop ends.
        scanAgainButton.setVisibility(View.INVISIBLE);
        scanAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scan again finishes this screen, which also reaches onDestroy and releases the
                // player.
                restarting = false;
                Intent intent = new Intent(getApplicationContext(), ScanActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Settings button
        settingsAgainButton = (ImageButton)findViewById(R.id.ibSettingsAgain);
        settingsAgainButton.setVisibility(View.INVISIBLE);
        settingsAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings and records are started without finish(), unlike scan again.
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        // Records button
        recordsAgainButton = (ImageButton)findViewById(R.id.ibRecordsAgain);
        recordsAgainButton.setVisibility(View.INVISIBLE);
        recordsAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
                startActivity(intent);
            }
        });

        // Initialize animation
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // One animation object is started on all three buttons. Its start callback shows all of
        // them at once and resets the scan button's image to the start drawable.
        fadeIn.setDuration(animationDuration);
        fadeIn.setAnimationListener( new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (scanAgainButton != null) {
                    scanAgainButton.setImageResource(R.drawable.start);
                    scanAgainButton.setVisibility(View.VISIBLE);
                }
                if (settingsAgainButton != null)
                    settingsAgainButton.setVisibility(View.VISIBLE);
                if (recordsAgainButton != null)
                    recordsAgainButton.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationRepeat(Animation animation) {
                // Nothing
            }
            @Override public void onAnimationEnd(Animation animation) {
                // Nothing
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /** Also stops the sound of a screen left by "scan again". */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied each time the window gains focus: it hides the system bars in sticky immersive
        // mode and keeps the layout stable.
        if (hasFocus)
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
