/* Stand-in for Play services' LocationAvailability: a type handed to LocationCallback. */
package com.google.android.gms.location;

public final class LocationAvailability {
    private LocationAvailability() {
    }
}
