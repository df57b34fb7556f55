/*
 * Collects a business name and address, sends them with the scan id, time and date taken from the
 * launching intent, and waits for the core's reply. The send button is disabled and a spinner
 * shown while a report is pending; the listener registered in onCreate turns the reply into a
 * message and either closes the screen or re-enables the button. The listener is removed in
 * onDestroy.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorrero.android.brandmarkapp.R;

import brandmark.BrandmarkScanner;

/**
 * Reports a bad scan: takes the name and address of the business where the product was found and
 * sends them with the scan's date and time.
 */
public class ReportActivity extends Activity {

    private BrandmarkScanner scanService;
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    private EditText businessField;
    private EditText addressField;
    private ImageButton sendButton;
    private ProgressBar progressBar;

    /**
     * Stays -1 when the intent carries no scan_id; that value is still sent as given.
     */
    private int scanId;
    private String time, date;

    // 3126 and 3127 end a sent report, 4003 a report that could not reach the server
    private void handleStatus( BrandmarkScanner.ScanResult r ) {
        // Any other code is ignored, so the button stays disabled until one of these three
        // arrives.
        switch (r.getCode()) {
            case 3126:
                Toast.makeText(this, R.string.report_sent, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 3127:
                Toast.makeText(this, R.string.report_failed, Toast.LENGTH_SHORT).show();
                // Sending failed, so the button comes back and the user can try again with the
                // same fields.
                showSendButton();
                break;
            case 4003:
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                showSendButton();
                break;
        }
    }

    private void showSendButton() {
        sendButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Missing time or date extras stay null and are passed to sendReport as null.
        scanId = getIntent().getIntExtra("scan_id", -1);
        time = getIntent().getStringExtra("time");
        date = getIntent().getStringExtra("date");

        businessField = (EditText) findViewById(R.id.etBusiness);
        addressField = (EditText) findViewById(R.id.etAddress);
        progressBar = (ProgressBar) findViewById(R.id.pbReport);
        sendButton = (ImageButton) findViewById(R.id.ibSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling before the request keeps a second tap from sending the same report
                // twice.
                sendButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // scanService is assigned further down in onCreate, but clicks are only delivered
                // after onCreate has returned, so it is set by then.
                scanService.sendReport(scanId, time, date,
                        businessField.getText().toString(), addressField.getText().toString());
            }
        });

        scanService = BrandmarkScanner.getInstance(getApplicationContext());
        // Kept in a field so that onDestroy can give the core back this exact listener object.
        scanService.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override
            public void onResult(BrandmarkScanner.ScanResult r) {
                handleStatus(r);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        scanService.unregisterListener(listener);
    }
}
