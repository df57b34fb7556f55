/* Stand-in for Play services' Marker. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    /**
     * Only sets a flag; unlike Play services, no info window appears.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
