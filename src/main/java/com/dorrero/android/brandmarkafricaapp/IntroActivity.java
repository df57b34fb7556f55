/*
 * Shows a splash screen for at least three seconds while scanner events decide which screen comes
 * next. The next screen opens only when the timer has finished and an event has set canProceed, in
 * whichever order they happen. It is HomeActivity after 3108 or 3109, and LoginActivity after a
 * second failure among 3101, 4002, 4000 and 4003. Other codes move setup along: 3124 calls
 * verifyDevice(true) and resume(true), 3100 connects, and 3000 resumes the session and clears the
 * paused flag.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import com.dorrero.android.brandmarkapp.R;

import brandmark.BrandmarkScanner;

public class IntroActivity extends Activity {

    private BrandmarkScanner sdk;
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;
    private final int initialLevel = 0x01;
    private boolean canProceed = false;
    private boolean timerFinished = false;
    /**
     * Shared by all four failure codes: the first failure of any of them resends credentials, and
     * the next one ends the retries. Example: 3101 makes 0 < 1 true and the count 1, and a later
     * 4000 finds 1 < 1 false and goes to login.
     */
    private int retryCount = 0;
    /**
     * Chooses HomeActivity when true and LoginActivity when false, but only when onFinish is the
     * one that opens the next screen.
     */
    private boolean showHome = true;
    private CountDownTimer timer;


    private void handleEvent(BrandmarkScanner.ScanResult authResult) {

        switch (authResult.getCode()) {
            // canProceed lets onFinish open the next screen if the timer is still running; if the
            // timer has already finished, the screen is opened here.
            case 3108:
            case 3109:
                canProceed = true;
                if (timerFinished) {
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case 3124:
                sdk.verifyDevice(true);
                sdk.resume(true);
                break;

            case 3100:
                sdk.connect();
                break;

            case 3101:
            case 4002:

                if (retryCount++ < 1) {
                    sdk.sendCredentials("", "");
                    return;
                }

                canProceed = true;
                showHome = false;
                if (timerFinished) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                break;

            case 4000:
            case 4003:

                if (retryCount++ < 1) {
                    sdk.sendCredentials("", "");
                    return;
                }

                canProceed = true;
                // if the timer is still running, it will open the login screen
                showHome = false;
                if (timerFinished) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                break;

            case 3000:
                sdk.resumeSession();
                sdk.setPaused(false);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        android.os.Process.myTid();
        // Raises the Java priority of the thread running onCreate.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        sdk = BrandmarkScanner.getInstance(getApplicationContext());
        sdk.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override
            public void onResult(BrandmarkScanner.ScanResult result) {
                handleEvent(result);
            }
        });

        // Three seconds with one-second ticks; onTick does nothing, so only onFinish matters.
        timer = new CountDownTimer(3000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                if (canProceed) {
                    Intent intent = showHome ?
                            new Intent(getApplicationContext(), HomeActivity.class) :
                            new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                // Set after the check so that an event arriving later opens the next screen
                // itself.
                timerFinished = true;

            }

        }.start();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        sdk.unregisterListener(listener);
        // Cancelling stops onFinish from starting another screen after this one is destroyed.
        timer.cancel();
    }
}
