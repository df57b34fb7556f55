/*
 * Shows the details of one stored scan record. onCreate reads the record ID and registers a
 * listener with the shared BrandmarkScanner. On code 3000 handleStatus requests that record, and
 * on 3111 it passes the returned Bundle to populateRecord and then calls setupMapButton. Code 3116
 * retries after 30 ms, and 3113 leaves the screen. populateRecord stores location, date, time,
 * result, icon and product name in fields, which setupMapButton later forwards to MapActivity.
 * fromHome decides whether back returns to the previous screen or restarts HomeActivity.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import brandmark.BitmapCodec;
import brandmark.BrandmarkScanner;

import com.dorrero.android.brandmarkapp.R;

public class RecordActivity extends Activity {

    private BrandmarkScanner scanService;
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    private ProductInfoAdapter productAdapter;
    /**
     * Parsed from the record's "report_sent" string: "true" in any letter case gives true, and
     * anything else, including a missing value, gives false.
     */
    private boolean reportSent;

    /**
     * Set only when the result is 316.
     */
    private boolean isGoodResult = false;

    /**
     * True when the record carries a result; the product image is loaded only then.
     */
    private boolean hasResult = false;
    /**
     * Falls back to the product_not_available string and is sent to MapActivity as "product".
     */
    private String productName;

    /**
     * Read as a long from the record's "id" and sent to MapActivity as "scan_id", where it is
     * narrowed to int.
     */
    private long scanId;
    private int result;
    /**
     * Zero means no location: both must be non-zero for the map button to appear.
     */
    private double longitude, latitude;
    /**
     * Set in onCreate from the "ID" extra: -100 sends the user back, and -1 also sets fromHome.
     */
    private int recordId = -1;
    /**
     * When true, back starts HomeActivity instead of returning to the previous screen.
     */
    private boolean fromHome = false;
    String date, time, address;

    /**
     * Map marker drawable chosen from the result in populateRecord; MapActivity goes back if it is
     * not positive.
     */
    private int icon;

    /**
     * The button is shown only when both coordinates are non-zero, so a record at exactly 0
     * latitude or 0 longitude gets no map. Its extras come from fields set by populateRecord,
     * which is why this runs after it.
     */
    private void setupMapButton() {
        if( longitude != 0.0 && latitude != 0.0 ) {
            ImageButton mapbtn = (ImageButton) findViewById(R.id.ibRecordMap);
            mapbtn.setVisibility(View.VISIBLE);
            mapbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mapactivity = new Intent(getApplicationContext(), MapActivity.class);
                    mapactivity.putExtra("scan_id", scanId);
                    mapactivity.putExtra("time", time);
                    mapactivity.putExtra("date", date);
                    mapactivity.putExtra("result", result);
                    mapactivity.putExtra("longitude", longitude);
                    mapactivity.putExtra("latitude", latitude);
                    mapactivity.putExtra("address", address);
                    mapactivity.putExtra("icon", icon);
                    mapactivity.putExtra("product", productName);
                    startActivity(mapactivity);
                }
            });
        }
    }

    /**
     * Fills the screen from a record Bundle in this order: result images, product property list,
     * report flag, product name, link and image.
     */
    private void populateRecord( Bundle data ) {

        // A null Bundle shows a toast and leaves before any field is set.
        if(data == null) {
            Toast.makeText(this, "Record not available", Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        // A missing id defaults to 0, which MapActivity shows as an empty scan slot.
        scanId = data.getLong("id", 0);

        latitude = data.getDouble("latitude", 0.0);
        longitude = data.getDouble("longitude", 0.0);

        address = data.getString("address");
        date = data.getString("date");
        time = data.getString("time");

        // -100 marks a record without a result; both the logo and the decision overlay are then
        // hidden.
        result = data.getInt("result", -100);

        // Setup result state
        if (result != -100) {
            // 316 and 320 each get their own record logo; every other result value gets the
            // recordbad image.
            if (result == 316) {
                // good
                ((ImageView) findViewById(R.id.ivRecordLogo)).setImageResource(R.drawable.recordgood);
                isGoodResult = true;
            } else if( result == 320) {
                // partialgood
                ((ImageView) findViewById(R.id.ivRecordLogo)).setImageResource(R.drawable.recordpartial);
            } else {
                // not so good :/
                ((ImageView) findViewById(R.id.ivRecordLogo)).setImageResource(R.drawable.recordbad);
            }
            hasResult = true;
        } else {
            findViewById(R.id.ivRecordLogo).setVisibility(View.INVISIBLE);
            findViewById(R.id.ivDecisionRecord).setVisibility(View.INVISIBLE);
        }

        // let's fill info
        try {
            // This also runs without a result, so -100 falls through to the bad icons; the overlay
            // stays hidden, but icon is still set for the map.
            ImageView decisionoverlay = (ImageView) findViewById(R.id.ivDecisionRecord);
            if (result == 316) {
                icon = R.drawable.checkmark_good_map;
                decisionoverlay.setImageResource(R.drawable.checkmark_good);
            } else if( result == 320) {
                icon = R.drawable.checkmark_partial_map;
                decisionoverlay.setImageResource(R.drawable.checkmark_partial);
            } else {
                icon = R.drawable.checkmark_bad_map;
                decisionoverlay.setImageResource(R.drawable.checkmark_bad);
            }
        } catch (Exception e) { }

        ListView infos = (ListView) findViewById(R.id.lvProductInfos);

        productAdapter = new ProductInfoAdapter(this);
        infos.setAdapter(productAdapter);

        String piString = "";
        boolean finishx = false;
        int s = 0, r = 0;
        while( !finishx ) {
            try {
                piString = data.getString(String.valueOf(s), "");
                if(!piString.equals("") ) {
                    // then split on ';'
                    String[] props = piString.split(";");
                    if( props.length > 0 ) {
                        for ( String prop : props ) {
                            // and split on ':' into name : value
                            String[] prop_pair =  prop.split(":");
                            if(prop_pair.length == 2) {
                                String field =  prop_pair[0] + ": " + prop_pair[1];
                                productAdapter.insert(field,r);
                                r++;
                            }
                        }
                    }
                    s++;
                } else {
                    finishx = true;
                }
            } catch (Exception e) {
                // Any exception ends the loop and keeps the properties read so far.
                finishx = true;
            }
        }

        data.getString("barcode", "n/a");
        data.getString("barcode_result", "unknown");

        // Report
        reportSent = Boolean.parseBoolean(data.getString("report_sent", "false"));

        // Empty when the record has no logo, and the product image is then left unchanged.
        String logostr = data.getString("product_logo", "");

        // Product name
        productName = data.getString("product_name", getResources().getString(R.string.product_not_available));

        // Product URL
        TextView urlview = (TextView) findViewById(R.id.tvPUrl);

        // The link is made clickable only when it differs from the fallback text and starts with
        // "http"; any other value gets no click handler.
        String url = data.getString("product_url", getResources().getString(R.string.product_not_available));
        if( !url.equals(getResources().getString(R.string.product_not_available)) ) {
            if( url.startsWith("http") ) {
                urlview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // An exception from starting the viewer, for example when no app can
                            // handle the URI, is swallowed.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
                            startActivity(i);
                        } catch (Exception e) { }
                    }
                });
            }
        }


        // load product image if available
        if (hasResult) {
            // BitmapCodec decodes the logo string. A null bitmap shows productnotfound and hides
            // the decision overlay, while an IllegalArgumentException is only logged and leaves
            // the image unchanged.
            if (!logostr.equals("")) {
                try {
                    Bitmap bmp = BitmapCodec.decodeImage(logostr);
                    if (bmp != null) {
                        ((ImageView) findViewById(R.id.ivProduct)).setImageBitmap(bmp);
                    } else {
                        ((ImageView) findViewById(R.id.ivProduct)).setImageResource(R.drawable.productnotfound);
                        findViewById(R.id.ivDecisionRecord).setVisibility(View.INVISIBLE);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /* handle incoming status messages */
    private void handleStatus( BrandmarkScanner.ScanResult r ) {

        // Codes with no case here are ignored.
        switch ( r.getCode() ) {
            case 3000:
                // Asks for the record with the ID read in onCreate; the answer arrives later as
                // another status code.
                scanService.requestRecord(recordId);
                break;
            case 3113:
                Toast.makeText(this, "Record not available", Toast.LENGTH_SHORT).show();
                onBackPressed();
                break;
            case 3111:
                // populateRecord must run before setupMapButton, which reads the coordinates and
                // details it stores.
                populateRecord( (Bundle) r.getData());
                setupMapButton();
                break;
            case 3116:
                // retry shortly
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        // Asks again for the same recordId on a Handler bound to this thread's
                        // looper; each new 3116 schedules one more retry.
                        scanService.requestRecord(recordId);
                    }
                }, 30);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        // -100 is the default when the "ID" extra is missing, and it sends the user back.
        recordId = getIntent().getIntExtra("ID", -100);
        fromHome = getIntent().getBooleanExtra("home", false);

        if( recordId == -100) {
            onBackPressed();
        } else if( recordId == -1 ) {
            fromHome = true;
        }

        // The URL text uses the trench font.
        Typeface face = ResourcesCompat.getFont(this, R.font.trench);
        ((TextView) findViewById(R.id.tvPUrl)).setTypeface(face);

        scanService = BrandmarkScanner.getInstance(getApplicationContext());
        // The record is requested only from handleStatus, so nothing is filled in until the
        // scanner sends code 3000 and then 3111.
        scanService.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override
            public void onResult(BrandmarkScanner.ScanResult r) {
                handleStatus(r);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Without fromHome, back works as usual. Otherwise HomeActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing HomeActivity, and
        // this screen finishes.
        if( !fromHome ) {
            super.onBackPressed();
        } else {
            Intent homeactivity = new Intent(getApplicationContext(), HomeActivity.class);
            homeactivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeactivity);
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied on every focus gain: stable layout with sticky immersive mode.
        if( hasFocus) {
	    	/* Do not remove this.*/
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        scanService.unregisterListener(listener);
    }
}
