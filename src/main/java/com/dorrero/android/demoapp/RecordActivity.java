/*
 * Shows one stored scan record: date and time, barcode, decision images, a decoded image and a map
 * marker at the scan location. The record id comes from the "ID" extra. The record is requested
 * from the shared BrandmarkScanner on code 3000, or 30 ms after code 3116, and arrives as a Bundle
 * with code 3111. populateRecord sets location, date, time and decisionGood before asking the map
 * fragment for its map, so onMapReady can build the marker from them.
 */
package com.dorrero.android.demoapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import brandmark.BitmapCodec;
import brandmark.BrandmarkScanner;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dorrero.android.brandmarkapp.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class RecordActivity extends Activity implements OnMapReadyCallback {

    private BrandmarkScanner scanService;
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    /**
     * -100 marks a missing extra, which leaves at once. -1 is still requested, but back then goes
     * to HomeActivity and the marker title has no number.
     */
    private int recordId = -1;
    /**
     * True only when the record's result is 316; it picks the marker colour.
     */
    private boolean decisionGood = false;
    private boolean returnToHome = false;

    String recordDate;
    String recordTime;
    /**
     * Stays null when either coordinate is missing, and then onMapReady adds no marker.
     */
    LatLng location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity_record);

        recordId = getIntent().getIntExtra("ID", -100);
        if (recordId == -100) {
            onBackPressed();
        } else if (recordId == -1) {
            returnToHome = true;
        }

        scanService = BrandmarkScanner.getInstance(getApplicationContext());
        scanService.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override
            public void onResult(BrandmarkScanner.ScanResult msg) {
                handleEvent(msg);
            }
        });
    }

    private void populateRecord(Bundle data) {
        // A null payload shows a toast and leaves the screen.
        if (data == null) {
            Toast.makeText(this, "Record not available", Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        double latitude = data.getDouble("latitude", -1.00);
        double longitude = data.getDouble("longitude", -1.00);
        recordDate = data.getString("date");
        recordTime = data.getString("time");
        int result = data.getInt("result", -100);
        String barcode = data.getString("barcode", "n/a");
        String barcodeResult = data.getString("barcode_result", "n/a");

        // Either coordinate equal to -1.00, the default, leaves location null.
        if (latitude != -1.00 && longitude != -1.00) {
            location = new LatLng(latitude, longitude);
        }

        TextView dateLabel = (TextView) findViewById(R.id.tvDate);
        // Text is appended to the labels from the layout; a null date or time adds only a space.
        dateLabel.append(" " + (recordDate != null ? recordDate : ""));
        dateLabel.append(" " + (recordTime != null ? recordTime : ""));

        TextView barcodeLabel = (TextView) findViewById(R.id.tvBarcode);
        // A barcode value that contains "barcode" shows as empty; a missing one shows "n/a".
        barcodeLabel.append(" " + (barcode.contains("barcode") ? "" : barcode));

        ImageView barcodeResultImage = (ImageView) findViewById(R.id.ivBarcodeResult);
        // "false" is checked first, so a value containing both words shows the bad image. "true"
        // keeps the layout's image, and anything else, including the "n/a" default, hides it.
        if (barcodeResult.contains("false")) {
            barcodeResultImage.setImageResource(R.drawable.decisionbad2);
            barcodeResultImage.setAdjustViewBounds(true);
        } else if (!barcodeResult.contains("true")) {
            barcodeResultImage.setVisibility(View.INVISIBLE);
        }

        // A missing result (-100) hides the decision image; result 316 shows the good images and
        // every other value the bad ones.
        if (result != -100) {
            ImageView resultImage = (ImageView) findViewById(R.id.ivDecision);
            if (result == 316) {
                decisionGood = true;
                resultImage.setImageResource(R.drawable.decisiongood);
                ((ImageView) findViewById(R.id.ivProduct)).setImageResource(R.drawable.genproduct);
            } else {
                resultImage.setImageResource(R.drawable.decisionbad);
                ((ImageView) findViewById(R.id.ivProduct)).setImageResource(R.drawable.decisionbad);
            }
        } else {
            findViewById(R.id.ivDecision).setVisibility(View.INVISIBLE);
        }

        String visibleImage = data.getString("visible");
        if (visibleImage != null) {
            try {
                // If decoding returns null or throws IllegalArgumentException, the layout's image
                // stays.
                Bitmap image = BitmapCodec.decodePixelImage(visibleImage);
                if (image != null) {
                    ((ImageView) findViewById(R.id.ivVisible)).setImageBitmap(image);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    private void handleEvent(BrandmarkScanner.ScanResult msg) {
        switch (msg.getCode()) {
            case 3116:
                // The request is posted 30 ms later on this thread's looper instead of being made
                // inside the callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanService.requestRecord(recordId);
                    }
                }, 30);
                break;
            case 3111:
                // A 3111 payload that is not a Bundle fails this cast; a null one takes the
                // not-available path in populateRecord.
                populateRecord((Bundle) msg.getData());
                break;
            case 3113:
                Toast.makeText(this, "Record not available", Toast.LENGTH_SHORT).show();
                onBackPressed();
                break;
            case 3000:
                scanService.requestRecord(recordId);
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onBackPressed() {
        // A record opened with id -1 goes back to HomeActivity with CLEAR_TOP.
        if (returnToHome) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Otherwise the default back finishes, returning to whichever screen started this one.
            super.onBackPressed();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (location != null) {
            float zoom = 13.0f;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
            // For record 7 this gives "Scan 7 @ <date> <time> UTC"; for id -1 the number is left
            // out, and a null date or time appears as "null".
            String markerTitle = ((recordId != -1 ? ("Scan " + recordId) : ("Scan ")) + " @ ") + recordDate + " " + recordTime + " UTC";
            // Marker hue in degrees: 120 (green) for a good decision, 0 (red) otherwise.
            float markerColor = decisionGood ? 120.0F : 0.0F;
            map.addMarker(new MarkerOptions()
                    .title(markerTitle)
                    .position(location)
                    .icon(BitmapDescriptorFactory.defaultMarker(markerColor))
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        scanService.unregisterListener(listener);
    }
}
