/*
 * Delivers device location fixes to one LocationUpdateListener, using the Play services fused
 * client when Play services report success and an Android LocationManager provider (network or
 * GPS) otherwise. The constructor picks the path, setLocationListener or requestUpdates starts
 * updates, and stopUpdates ends them. A fused request first passes a settings check, and some
 * failures of that check fall back to detectProvider and a LocationManager provider. Both paths
 * feed fixes into onLocationChanged, which pairs each new fix with the previous one and its time.
 * The shared flags available and requesting gate starts and stops, and several asynchronous
 * callbacks clear them.
 */
package app.brandmark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;

public class LocationTracker  implements LocationListener {
    private final Context context;
    /**
     * Set, together with settingsClient, only in the constructor's Play services branch, and used
     * only while provider is FUSED.
     */
    private FusedLocationProviderClient fusedClient;
    private SettingsClient settingsClient;
    /**
     * Assigned by detectProvider or setProvider; the LocationManager branches of requestUpdates
     * and stopUpdates rely on one of them having run.
     */
    private LocationManager locationManager;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;

    private int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

    private LocationUpdateListener listener;

    private boolean playServicesChecked=false;
    /**
     * Serves both as the cached Play services result and as the ready flag that requestUpdates
     * checks; permission loss, settings failures and provider detection all rewrite it.
     */
    private boolean available=false;
    private boolean preferFused=true;
    /**
     * Set as soon as a request starts, and cleared by failure callbacks or stopUpdates;
     * requestUpdates returns early while it is true, so any retry must reset it first.
     */
    private boolean requesting=false;
    private boolean starting =false;

    private Provider provider  =Provider.NULL;
    private String providerName =null;

    /**
     * Previous fix and its System.currentTimeMillis time, handed to the listener as the old pair
     * on the next update.
     */
    private Location lastLocation;
    private long lastTime;

    public static enum Provider{NETWORK,GPS,FUSED,NULL};

    /**
     * With a null context nothing is set up: provider stays NULL and available stays false, so
     * requestUpdates does nothing. When Play services are available, p is ignored and the fused
     * path is used.
     */
    public LocationTracker(Context ctx,Provider p) {
        this.context=ctx;
        if (ctx == null) return;
        if (isGooglePlayAvailable())
        {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
            settingsClient = LocationServices.getSettingsClient(context);
            setupFusedClient(priority);
            provider = Provider.FUSED;
            providerName = "fused";
        }
        else setProvider(p);
    }

    /**
     * Play services are queried once; later calls return the current value of available, which
     * other methods also write, so after a fallback the result reflects provider state rather than
     * Play services.
     */
    private boolean isGooglePlayAvailable()
    {
        if (!playServicesChecked) {
            playServicesChecked = true;
            int error = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            available =(error== ConnectionResult.SUCCESS);
        }
        return available;
    }

    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
        settingsBuilder.addLocationRequest(locationRequest);
        settingsRequest = settingsBuilder.build();
    }

    private void createCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability availability) {

            }

            @Override
            public void onLocationResult(LocationResult locationResult) {

                super.onLocationResult(locationResult);
                // Each fused batch is reduced to its most recent fix and routed through the same
                // onLocationChanged that LocationManager calls.
                onLocationChanged(locationResult.getLastLocation());

            }
        };
    }

    @SuppressLint("RestrictedApi")
    private void createLocationRequest(int accuracy) {
        locationRequest = LocationRequest.create();
        // Fixes are requested about every 6000 ms and accepted no faster than every 5000 ms.
        locationRequest.setInterval(6000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(accuracy);
    }

    /**
     * Order matters here: buildSettingsRequest adds locationRequest to the settings check, so the
     * request has to be created first.
     */
    private void setupFusedClient(int priority) {
        createCallback();
        createLocationRequest(priority);
        buildSettingsRequest();
    }

    private boolean hasLocationPermission()
    {
        if (context==null) return false;
        // Either fine or coarse permission is enough; the method returns false only when both are
        // missing.
        if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {
            // Once cleared here, available stays false until detectProvider or setProvider sets it
            // again. On the fused path it keeps the Play services check, so updates start once
            // the permission is granted.
            if (provider != Provider.FUSED) available = false;
            return false;
        }
        else return true;
    }

    private boolean isWifiOn()
    {
        // Reads the global WIFI_ON value; when the setting is missing it counts as 0, so Wi-Fi is
        // reported off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.WIFI_ON, 0) != 0;
    }
    /**
     * Only starts the asynchronous settings check and returns, so requestUpdates sets requesting
     * before any callback runs, and the callbacks below clear it on failure.
     */
    private void requestFusedUpdates() {
          settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {


                        try {
                            // Updates are registered before the last known fix is fetched, so a
                            // cached fix can reach the listener without waiting for the first
                            // interval.
                            fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
                            fusedClient.getLastLocation()
                                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            if (location != null) onLocationChanged(location);
                                        }
                                    });
                        } catch (SecurityException u) {
                            requesting=false;
                        }

                    }
                })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    int status=((ApiException) e).getStatusCode();
                    switch (status) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                            // Falls back to a LocationManager provider only when the available
                            // check, the permission check and Wi-Fi all pass; otherwise it just
                            // stops requesting.
                            if (isGooglePlayAvailable() && hasLocationPermission() && isWifiOn())
                            {
                                // Both flags are cleared first. detectProvider sets available only
                                // when it finds an enabled provider, and requestUpdates skips
                                // while requesting is true, so the retry runs on the new provider
                                // or does nothing.
                                available=false;
                                requesting=false;
                                detectProvider();
                                requestUpdates();
                            }
                            else requesting=false;
                            break;
                        }

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:{
                            // The settings cannot be resolved, so this falls back to whatever
                            // LocationManager provider detectProvider finds, with no further
                            // checks.
                            available=false;
                            requesting=false;
                            detectProvider();
                            requestUpdates();
                            break;
                        }

                        default:
                            requesting=false;
                    }
                }
            });
    }


    @Override
    public void onLocationChanged(Location l) {
          long t=System.currentTimeMillis();
          // Old and new pairs rotate only while a listener is set, so a fix that arrives with no
          // listener is dropped and does not become the next old location.
          if (this.listener!=null) {
              listener.onLocationUpdate(lastLocation,lastTime,l,t);
              lastLocation = l;
              lastTime = t;
          }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onProviderDisabled(String provider) {
    }


    public boolean isAvailable()
    {
        return available;
    }

    public boolean isRequesting()
    {
        return requesting;
    }

    public void requestUpdates()
    {
        if (requesting) return;
        if (!isAvailable()) return;
        // This check can itself clear available when the provider is not fused.
        if (!hasLocationPermission() ) return;
        if (provider==Provider.FUSED) {
            requestFusedUpdates();
            requesting = true;
            // The fused path starts with no old fix, so its first update reaches the listener with
            // a null old location and old time 0.
            lastLocation = null;
        }
        else {
            requesting = true;

            try {
                locationManager.requestLocationUpdates(providerName, 5000 /*min time*/, 10 /*min distance*/, this);
                // The last known fix is stored before onLocationChanged is called, so the listener
                // receives the same location as both old and new.
                lastLocation = locationManager.getLastKnownLocation(providerName);
                if (lastLocation != null) onLocationChanged(lastLocation);
            }
            catch (SecurityException u)
            {
                requesting=false;
                // The listener still gets a call, with the stored lastLocation (possibly null) as
                // both old and new.
                onLocationChanged(lastLocation);
            }

        }
        // This runs after any immediate fix above, so even that call's time is discarded and the
        // next update reports an old time of 0.
        lastTime=0;
    }

    public void setLocationListener(LocationUpdateListener listener)
    {
        this.listener=listener;
        // Registering a listener also starts updates, under the same guards as requestUpdates.
        requestUpdates();
    }

    public void stopUpdates()
    {
        if (!requesting) return ;
        if (provider==Provider.FUSED) {
            // On the fused path, requesting and the listener stay set until removal completes, so
            // a requestUpdates call in between returns early.
            fusedClient.removeLocationUpdates(locationCallback)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            requesting = false;
                            listener = null;
                        }
                    });
        }
        else {
            try {
                locationManager.removeUpdates(this);
            }
            catch (SecurityException e)
            {

            }
            requesting = false;
            listener = null;
        }
    }

    public void detectProvider()
    {
        // Any exception, such as one from a null context, is swallowed and leaves already assigned
        // fields as they are.
        try {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Network is preferred over GPS. With neither enabled, provider becomes NULL while
            // providerName and available keep their previous values.
            if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = Provider.NETWORK;
                providerName = LocationManager.NETWORK_PROVIDER;
            }
            else
            if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = Provider.GPS;
                providerName = LocationManager.GPS_PROVIDER;
            }
            else {
                provider = Provider.NULL;
                return;
            }
            available=true;
        }
        catch (Exception e)
        {

        }
    }

    public void setProvider(Provider p)
    {
        // FUSED falls into the same disabled branch as NULL, so this method cannot select the
        // fused path.
        if (p==Provider.NETWORK)
        {
            this.providerName =LocationManager.NETWORK_PROVIDER;
        }
        else if (p==Provider.GPS)
        {
            this.providerName =LocationManager.GPS_PROVIDER;
        }
        else
        {
            this.provider = Provider.NULL;
            this.providerName  ="null";
            available=false;
            return;
        }

        try {

            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A known provider that is disabled is rejected the same way as an unknown one.
            if (this.locationManager.isProviderEnabled(this.providerName)) {
                this.provider = p;
                available = true;
            } else {
                this.provider = Provider.NULL;
                this.providerName  ="null";
                available = false;
            }
        }
        catch (Exception e)
        {

        }

    }

}
