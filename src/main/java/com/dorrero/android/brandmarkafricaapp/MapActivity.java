/*
 * Shows the location of one scan on a Google map. onCreate reads the scan details from the
 * launching Intent. It builds a LatLng only when neither coordinate equals -1, then asks the
 * MapFragment for the map asynchronously. When onMapReady runs, it zooms to that position, fills
 * the address view and adds a marker whose open info window shows the product and scan time. Any
 * exception while drawing sends the user back, and with no position the map is left untouched.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dorrero.android.brandmarkapp.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends Activity implements OnMapReadyCallback {

    private LatLng position;

    private MapFragment mapFragment;

    @Override
    public void onMapReady( GoogleMap googleMap ) {
        // Nothing is drawn unless onCreate built a position.
        if( position != null ) {
            try {
                // Centres the camera on the scan point at zoom level 13.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13));

                String title = "Product: " + product;

                // Only a positive scan_id is shown, so 0 or the -100 default gives an empty slot,
                // for example "Product: X [Scan  @ d t UTC]".
                if( scanId > 0 )
                    title += " [Scan " + scanId + " @ " + date + " " + time + " UTC]" ;
                else
                    title += " [Scan  @ " + date + " " + time + " UTC]" ;

                if( address != null ) {
                    TextView tvAddress = findViewById(R.id.tvAddressMap);
                    tvAddress.setText(address);
                }

                // showInfoWindow opens the marker title at once, without a tap.
                googleMap.addMarker(new MarkerOptions()
                        .title(title)
                                .position(position)
                                .icon(BitmapDescriptorFactory.fromResource(icon))
                ).showInfoWindow();

            } catch (Exception e) {
                // Any failure while drawing leaves the screen.
                onBackPressed();
            }
        }
    }

    /**
     * Filled from Intent extras in onCreate and read in onMapReady.
     */
    private int scanId, result, icon;
    private String date, time, address, product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // scan_id arrives as a long, since RecordActivity sends its long scanId, and is narrowed
        // to int here; -100 is the default when it is absent.
        scanId = (int) getIntent().getLongExtra("scan_id", -100);

        double latitude = getIntent().getDoubleExtra("latitude", -1);
        double longitude = getIntent().getDoubleExtra("longitude", -1);
        date = getIntent().getStringExtra("date");
        time = getIntent().getStringExtra("time");
        address = getIntent().getStringExtra("address");
        result = getIntent().getIntExtra("result", -100);

        icon = getIntent().getIntExtra("icon", -100);
        product = getIntent().getStringExtra("product");

        // A missing or non-positive icon resource sends the user back at once.
        if( icon <= 0 ) {
            onBackPressed();
        }

        // -1 is the missing-value default for both coordinates, so a real coordinate of exactly -1
        // also gets no position.
        if( latitude != -1 && longitude != -1)
            position = new LatLng(latitude, longitude);

        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
        // onMapReady is called on this activity once the map is ready.
        mapFragment.getMapAsync(this);
    }
}
