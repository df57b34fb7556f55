/*
 * Lists stored scan records and offers delete and resend actions, driven by status codes from the
 * shared BrandmarkScanner. The listener registered in onResume passes each code to handleStatus.
 * handleStatus reloads the list with requestRecords(-1), inserts each returned record at index 0,
 * and restores the buttons and progress bar when an operation ends. A resend is a chain guarded by
 * the resending flag: checkBarcodes, then on 3130 either requestProducts or uploadScans, with
 * 3115, 3116, 3125, 3132 and 4003 continuing or ending it. Tapping a row opens ReportActivity or
 * RecordActivity, depending on the record's result.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import brandmark.BrandmarkScanner;

import com.dorrero.android.brandmarkapp.R;

public class RecordsActivity extends ListActivity {

    // record adapter
    RecordsAdapter recordsAdapter;

    // flag for record sending
    private boolean resending;

    // reference to scanner service
    private BrandmarkScanner scanService;
    /**
     * Replaced on each onResume; onDestroy unregisters whichever instance was stored last.
     */
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    /**
     * Both buttons start disabled in onCreate and are enabled again only by codes 3115, 3116, 3125
     * or 4003.
     */
    ImageButton deleteButton;
    ImageButton resendButton;
    private ProgressBar progressBar;

    /**
     * Counts the first load: only the first code 3000 clears and reloads the list, and later 3000s
     * are ignored.
     */
    private int retryCount = 0;

    // update ui and handle incoming status messages from scanner service
    private void handleStatus( BrandmarkScanner.ScanResult r ) {
        switch (r.getCode()) {
            case 3000:
                // load the records only once
                if( retryCount == 0 ) {
                    recordsAdapter.clear();
                    scanService.requestRecords(-1);
                    retryCount++;
                }
                break;
            case 3112:
                // Each 3112 carries one record Bundle, inserted at index 0.
                recordsAdapter.insert((Bundle) r.getData(), 0);
                break;
            case 3114:
                // Code 3114 shows no_record and returns to HomeActivity through onBackPressed.
                Toast.makeText(this, R.string.no_record, Toast.LENGTH_SHORT).show();
                onBackPressed();
                break;
            case 3115:
                if (resending) {
                    // During a resend, 3115 continues with uploadScans instead of re-enabling the
                    // buttons.
                    scanService.uploadScans();
                } else {
                    deleteButton.setEnabled(true);
                    resendButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                break;
            case 3116:
                // During a resend, 3116 ends the chain and restores the controls; otherwise it
                // schedules a reload after 100 ms.
                if (resending) {
                    resending = false;
                    deleteButton.setEnabled(true);
                    resendButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    // reload the list shortly
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first keeps the reloaded records from appearing twice.
                            recordsAdapter.clear();
                            scanService.requestRecords(-1);
                        }
                    }, 100);
                }
                break;
            case 3125:
                // 3125 always restores the controls and ends any resend.
                if (resending) {
                    resending = false;
                }
                deleteButton.setEnabled(true);
                resendButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            case 3130:
                if (resending) {
                    // A positive getArg() leads to requestProducts first; otherwise the upload
                    // starts at once.
                    if( r.getArg() > 0) {
                        scanService.requestProducts();
                    } else {
                        // resending is cleared before uploadScans, so a following 3115 re-enables
                        // the buttons rather than calling uploadScans again.
                        resending = false;
                        scanService.uploadScans();
                    }
                }
                break;
            case 3131:
                // Code 3131 reloads the whole list whether or not a resend is running; 3132 does
                // so only during a resend.
                recordsAdapter.clear();
                scanService.requestRecords(-1);
                break;
            case 3132:
                if (resending) {
                    recordsAdapter.clear();
                    scanService.requestRecords(-1);
                }
                break;
            case 4003:
                int error;
                // Both branches end the operation and restore the controls; only the toast
                // differs, with no_internet during a resend and unexpected_error otherwise.
                if (resending) {
                    resending = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    deleteButton.setEnabled(true);
                    resendButton.setEnabled(true);
                    error = R.string.no_internet;
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    deleteButton.setEnabled(true);
                    resendButton.setEnabled(true);
                    error = R.string.unexpected_error;
                }
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this list,
        // whichever screen opened it.
        Intent homeactivity = new Intent(getApplicationContext(), HomeActivity.class);
        homeactivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeactivity);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);

        // setup listview adapter
        recordsAdapter = new RecordsAdapter(this);
        setListAdapter(recordsAdapter);

        scanService = BrandmarkScanner.getInstance(getApplicationContext());

        deleteButton = (ImageButton) findViewById(R.id.ibDelete);
        // Stays disabled until a status code reports that an operation has ended.
        deleteButton.setEnabled(false);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteButton.setEnabled(false);
                resendButton.setEnabled(false);

                progressBar.setVisibility(View.VISIBLE);

                // Buttons and progress are set before deleteRecords, so the result codes can
                // restore them.
                scanService.deleteRecords();
            }
        });

        resendButton = (ImageButton) findViewById(R.id.ibResend);
        resendButton.setEnabled(false);

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click during a running resend does nothing, in addition to the button being
                // disabled.
                if( !resending ) {
                    // change resending state
                    resending = true;
                    // start progressbar
                    deleteButton.setEnabled(false);
                    resendButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);

                    // check the barcodes of the stored scans
                    scanService.checkBarcodes();
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.pbUpdating);
        progressBar.setVisibility(View.INVISIBLE);
        // init flag
        resending = false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // scanId and result stay -100 when the row has no Bundle, so the click does nothing.
        Bundle data = recordsAdapter.getItem(position);
        int scanId = -100;
        int result = -100;
        boolean report_sent = true;

        if( data != null ) {
            // A missing id becomes -1, and ReportActivity receives -1 for any id that is not
            // positive.
            scanId = (int) data.getLong("id", -1);
            result = data.getInt("result", -100);
        }

        // Result 315 opens ReportActivity only when report_sent parses to false; a missing value
        // defaults to "true", so no report screen opens.
        if( result == 315 ) {
            try {
                report_sent = Boolean.parseBoolean(data.getString("report_sent", "true"));
            } catch ( NumberFormatException n ) { }

            // BAD SCAN
            if( !report_sent ) {
                // start report activity
                Intent reporting = new Intent(getApplicationContext(), ReportActivity.class);
                if(scanId > 0)
                    reporting.putExtra("scan_id", scanId);
                else
                    reporting.putExtra("scan_id", -1);
                reporting.putExtra("time", data.getString("time", "n/a"));
                reporting.putExtra("date", data.getString("date", "n/a"));
                startActivity(reporting);
            }

        } else if( result == 320 || result == 316 ) {
            // PARTIAL || GOOD SCAN
            Intent record = new Intent(getApplicationContext(), RecordActivity.class);
            // Sent as an int under "ID", which RecordActivity reads with getIntExtra.
            record.putExtra("ID", scanId);
            startActivity(record);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The scanner is fetched again only if onCreate has not set it.
        if( scanService == null )
            scanService = BrandmarkScanner.getInstance(getApplicationContext());

        // A fresh listener is created and stored on every resume, so the field always holds the
        // latest one.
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
