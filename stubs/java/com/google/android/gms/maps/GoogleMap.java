/*
 * Stand-in for Play services' map: no tiles are drawn; the map's view shows the camera target and
 * the titles of its markers as text.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {
    private final TextView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        // The options object is kept, not copied, so a title set on it later shows at the next
        // redraw; Play services ignores later changes.
        markers.add(options);
        show();
        return new Marker(options);
    }

    private void show() {
        StringBuilder text = new StringBuilder("Map");
        if (camera != null) {
            text.append(String.format(Locale.US, " at %.5f, %.5f (zoom %.0f)",
                    camera.target.latitude, camera.target.longitude, camera.zoom));
        }
        for (MarkerOptions marker : markers) {
            text.append('\n').append(marker.getTitle());
        }
        view.setText(text);
    }
}
