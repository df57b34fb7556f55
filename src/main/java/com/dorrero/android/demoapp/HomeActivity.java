/*
 * Home menu that opens the scan, settings and records screens. The scan button is enabled only
 * when camera permission, either location permission and the scanner's device check all hold.
 * Permissions are checked on create and on every resume. Each instance shows the system permission
 * dialog at most once; otherwise a check just refreshes the flags and the button through
 * handleAction(0). Results come from a listener on the shared BrandmarkScanner instance: code 3000
 * reruns the device check, and codes 3108 and 3109 refresh the button.
 */
package com.dorrero.android.demoapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import brandmark.BrandmarkScanner;

import com.dorrero.android.brandmarkapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HomeActivity extends Activity {

    private ImageButton scanButton;
    private ImageButton recordsButton;
    private BrandmarkScanner scanner;
    /**
     * Kept so onDestroy can unregister the same object that was registered.
     */
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;

    private boolean cameraGranted;
    private boolean locationGranted;
    /**
     * Either location grant is enough; locationGranted holds their OR.
     */
    private boolean coarseLocationGranted = false;
    private boolean fineLocationGranted = false;

    /**
     * True from onCreate until the first permission request is sent, which limits each instance to
     * one system dialog.
     */
    private boolean permissionRequestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity_home);

        // LoginActivity sets this extra to true after a failed login, so the tutorial opens on top
        // of the home screen.
        if (getIntent().getBooleanExtra("showTutorial", false)) {
            startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
        }

        scanner = BrandmarkScanner.getInstance(getApplicationContext());
        scanner.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override
            public void onResult(BrandmarkScanner.ScanResult message) {
                handleEvent(message);
            }
        });

        scanButton = (ImageButton) findViewById(R.id.ibScan);
        // Stays disabled until handleAction(0) finds every condition met.
        scanButton.setEnabled(false);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action numbers: 0 refreshes the scan button, 2 opens scanning and 3 opens
                // settings; any other number does nothing.
                handleAction(2);
            }
        });

        ImageButton settingsButton = (ImageButton) findViewById(R.id.ibSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAction(3);
            }
        });

        recordsButton = (ImageButton) findViewById(R.id.ibRecords);
        recordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
                startActivity(intent);
            }
        });

        // Set before the first check so that this call may show the dialog.
        permissionRequestPending = true;
        checkPermissions();
    }

    /**
     * Returns true when the permission is granted; otherwise it queues the permission and returns
     * false, so the return value doubles as the grant flag.
     */
    private boolean addPermissionIfMissing(List<String> permissions, String permission) {
        if (!isPermissionGranted(permission)) {
            permissions.add(permission);
            return false;
        }
        return true;
    }

    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkPermissions() {
        List<String> requestedPermissions = new ArrayList<>();
        cameraGranted = addPermissionIfMissing(requestedPermissions, Manifest.permission.CAMERA);
        coarseLocationGranted = addPermissionIfMissing(requestedPermissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        fineLocationGranted = addPermissionIfMissing(requestedPermissions, Manifest.permission.ACCESS_FINE_LOCATION);
        // For example, with coarse granted and fine denied, location counts as granted, but fine
        // is still put in the request.
        locationGranted = coarseLocationGranted || fineLocationGranted;

        // With nothing missing, or once a request has been sent, the button is refreshed from the
        // current flags; after a request, onRequestPermissionsResult does the refresh instead.
        if ((requestedPermissions.size() > 0) && permissionRequestPending) {
            permissionRequestPending = false;
            // Request code 124 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, requestedPermissions.toArray(new String[requestedPermissions.size()]), 124);
        } else {
            handleAction(0);
        }
    }

    /**
     * Offers the location settings screen when neither the GPS nor the network provider is on; an
     * exception from isProviderEnabled counts as off. It returns true on every path, so
     * handleAction goes on to open ScanActivity while the dialog shows.
     */
    private boolean checkLocationEnabled() {
        // Captured so the anonymous click listener can start the settings screen.
        final HomeActivity activity = this;
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) {
            }
        }
        if (locationManager != null) {
            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {
            }
        }
        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();
        }
        return true;
    }

    private void handleAction(int what) {
        Intent intent;
        switch (what) {
            case 0:
                // Scanning needs a camera grant, a passing device check and either location grant.
                scanButton.setEnabled(cameraGranted && scanner.verifyDevice(false) && locationGranted);
                break;
            case 2:
                // The device check runs again at click time, and a failure shows a toast instead
                // of opening the scanner.
                if (!scanner.verifyDevice(false)) {
                    Toast.makeText(this, "Sorry. Phone not supported.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkLocationEnabled()) {
                    return;
                }
                intent = new Intent(getApplicationContext(), ScanActivity.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void handleEvent(BrandmarkScanner.ScanResult msg) {
        // Any code not listed here is ignored.
        switch (msg.getCode()) {
            case 3000:
                // The return value is discarded; the button is refreshed only when code 3108 or
                // 3109 arrives.
                scanner.verifyDevice(false);
                break;
            case 3108:
            case 3109:
                handleAction(0);
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever focus comes back, so immersive mode holds after dialogs or other
            // screens.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On launch this runs straight after onCreate's check; with the request already sent, it
        // only refreshes the button. Later it picks up grants changed in system settings.
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 124) {
            // Each answered permission updates its own flag. Permissions absent from the arrays,
            // or an empty result from a cancelled request, leave the earlier flags in place.
            for (int i = 0; i < permissions.length; i++) {
                if (Objects.equals(permissions[i], Manifest.permission.CAMERA)) {
                    cameraGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                } else if (Objects.equals(permissions[i], Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    coarseLocationGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                } else if (Objects.equals(permissions[i], Manifest.permission.ACCESS_FINE_LOCATION)) {
                    fineLocationGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                } else if (Objects.equals(permissions[i], Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    int result = grantResults[i];
                }
            }
            // Recomputed here because the coarse and fine flags may have just changed.
            locationGranted = coarseLocationGranted || fineLocationGranted;
            handleAction(0);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen instead of returning to the login screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        scanner.unregisterListener(listener);
    }
}
