/*
 * Shows the stored scan records as a list and keeps it in step with the shared BrandmarkScanner
 * instance. Scanner results reach handleRecordEvent through a listener registered in onResume.
 * Each 3112 result carries one Bundle, which is inserted at position 0, so the latest arrival is
 * shown first. Refreshes clear the adapter and call requestRecords(-1) so the rows are sent again.
 * Tapping a row opens RecordActivity with that row's id, and leaving by back goes to HomeActivity.
 */
package com.dorrero.android.demoapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import brandmark.BrandmarkScanner;

import com.dorrero.android.brandmarkafricaapp.RecordsAdapter;

import com.dorrero.android.brandmarkapp.R;

/**
 * List of stored scan records. Each row is a Bundle held by RecordsAdapter, filled from
 * BrandmarkScanner messages.
 */
public class RecordsActivity extends ListActivity {
    RecordsAdapter adapter;
    ImageButton deleteButton;

    private BrandmarkScanner service;
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    /**
     * Dispatches on the result code, and ignores codes that are not listed. Every reload path
     * clears the adapter before calling requestRecords(-1), so the reloaded rows do not pile up on
     * top of the old ones.
     */
    private void handleRecordEvent(BrandmarkScanner.ScanResult msg) {
        switch (msg.getCode()) {
            case 3112: {
                adapter.insert((Bundle)msg.getData(), 0);
                break;
            }
            case 3000: {
                adapter.clear();
                service.requestRecords(-1);
                break;
            }
            case 3114: {
                Toast.makeText(this, "Record not available", Toast.LENGTH_SHORT).show();
                // This calls the override below, so the user lands on HomeActivity rather than
                // just popping this screen.
                onBackPressed();
                break;
            }
            case 3115: {
                Toast.makeText(this, "Records uploaded", Toast.LENGTH_SHORT).show();
                break;
            }
            case 3116: {
                // The reload is posted 30 ms later on a Handler bound to the calling thread's
                // Looper, instead of running inline.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clear();
                        service.requestRecords(-1);
                    }
                }, 30);
                break;
            }
            default: {
                break;
            }
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity_records);

        adapter = new RecordsAdapter(this);
        setListAdapter(adapter);

        service = BrandmarkScanner.getInstance(getApplicationContext());

        deleteButton = (ImageButton)findViewById(R.id.ibDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is cleared after the delete request and before the re-request, so
                // whatever comes back afterwards arrives in an empty list.
                service.deleteRecords();
                adapter.clear();
                service.requestRecords(-1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup services on every resume: RecordActivity sets its own listener
        service.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override public void onResult(BrandmarkScanner.ScanResult msg) {
                handleRecordEvent(msg);
            }
        });
    }

    @Override
    protected void onListItemClick( ListView l, View v, int position, long id) {
        // Show record details
        Bundle bundle = adapter.getItem(position);
        Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
        // The row's long "id" is narrowed to int. A row without "id" sends -1, and a null row
        // sends -100.
        intent.putExtra("ID", bundle != null ? (int)bundle.getLong("id", -1) : -100);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP reuses an existing HomeActivity in the task and drops the screens above it.
        // finish() closes this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        service.unregisterListener(listener);
    }
}
