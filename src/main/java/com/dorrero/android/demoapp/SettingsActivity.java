/*
 * Settings screen wired to the shared BrandmarkScanner. Three switches write the ads, audio and
 * barcode flags through its setters. Four buttons open the tutorial, the survey, an external web
 * page and the login screen. A listener is registered in onCreate and unregistered in onDestroy,
 * and back returns to HomeActivity over a cleared stack.
 */
package com.dorrero.android.demoapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import brandmark.BrandmarkScanner;

import com.dorrero.android.brandmarkapp.R;

/**
 * Settings screen. Each switch mirrors a BrandmarkScanner flag: it is read once in onCreate and written
 * back on every change.
 */
public class SettingsActivity extends Activity {
    private BrandmarkScanner service;
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;
    private Switch adsSwitch, audioSwitch, barcodeSwitch;
    private ImageButton tutorialButton, surveyButton, moreButton;

    /**
     * Every code falls to the default case, so messages reaching this listener are ignored.
     */
    private void handleServiceMessage(BrandmarkScanner.ScanResult msg) {
        switch (msg.getCode()) {
            default: {
                break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // CLEAR_TOP drops the screens stacked above an existing HomeActivity, and finish() closes
        // this one too.
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Set up buttons
        tutorialButton = (ImageButton)findViewById(R.id.ibTutorial);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(intent);
            }
        });

        surveyButton = (ImageButton)findViewById(R.id.ibSurvey);
        surveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SurveyActivity.class);
                startActivity(intent);
            }
        });

        moreButton = (ImageButton)findViewById(R.id.ibMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page in whichever app handles ACTION_VIEW for that address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example"));
                startActivity(intent);
            }
        });

        ImageButton logoutButton = (ImageButton)findViewById(R.id.ibLogOut);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to Login
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("change", true);
                startActivity(intent);
            }
        });

        adsSwitch = (Switch)findViewById(R.id.tbAds);
        adsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ScanActivity reads this flag when a success result has to choose between the
                // promo video and ResultActivity.
                service.setAdsEnabled(isChecked);
            }
        });

        audioSwitch = (Switch)findViewById(R.id.tbAudio);
        audioSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ScanActivity reads this flag for hint sounds and passes it on as the "AUDIO"
                // extra to the result screens.
                service.setAudioEnabled(isChecked);
            }
        });

        barcodeSwitch = (Switch)findViewById(R.id.tbBarcode);
        barcodeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ScanActivity reads this flag in square preview mode to choose the barcode
                // overlay.
                service.setBarcodeEnabled(isChecked);
            }
        });

        // Set up service listener and get data
        service = BrandmarkScanner.getInstance(getApplicationContext());
        service.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override public void onResult(BrandmarkScanner.ScanResult msg) {
                handleServiceMessage(msg);
            }
        });
        // These calls must come after service is assigned. setChecked fires the change listeners
        // when a switch's state actually changes, and those listeners call service setters with
        // the value just read; moved above getInstance, they would dereference a null service.
        adsSwitch.setChecked(service.isAdsEnabled());
        audioSwitch.setChecked(service.isAudioEnabled());
        barcodeSwitch.setChecked(service.isBarcodeEnabled());

        // Version info
        TextView versionTextView = (TextView)findViewById(R.id.tvVer);
        // The fixed label is followed on a new line by service.getTimestamp().
        versionTextView.setText("v1.7.7\n" + service.getTimestamp());
    } /* end of onCreate() */

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied each time the window gains focus: it hides the system bars in sticky immersive
        // mode and keeps the layout stable.
        if (hasFocus) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        service.unregisterListener(listener);
    }
}
