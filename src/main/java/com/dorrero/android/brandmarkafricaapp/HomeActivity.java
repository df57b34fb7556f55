/*
 * Keeps the scan button's enabled state in step with permissions and device support, and routes
 * the user to scanning, settings or records. checkPermissions runs from onCreate and every
 * onResume, sends one permission request if anything is missing, and otherwise calls
 * navigate(homeAction); onRequestPermissionsResult stores the grants and also ends in
 * navigate(homeAction). A scan tap first checks location settings through Play services. Success
 * goes to navigate(scanAction), which opens ScanActivity or a choice popup, and failure becomes a
 * dialog or a toast. Events from the scanner listener refresh the button and show or hide the
 * records button.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.dorrero.android.brandmarkapp.R;

import brandmark.BrandmarkScanner;

import com.dorrero.android.demoapp.ScanActivity;
import com.dorrero.android.demoapp.SettingsActivity;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Entry screen. The scan button is enabled only when camera and location permission are granted
 * and verifyDevice(false) accepts the device.
 */
public class HomeActivity extends Activity {

    /**
     * Action codes for navigate().
     */
    private final int recordsAction = 0x01;
    private final int scanAction = 0x02;
    private final int settingsAction = 0x03;
    private final int locationAction = 0x04;
    /**
     * The action fields are final and initialized with constants, which lets navigate use them as
     * case labels.
     */
    private final int homeAction = 0;

    private boolean cameraGranted;


    private boolean locationGranted;
    private boolean coarseLocationGranted = false;
    private boolean fineLocationGranted = false;
    private boolean gpsChecked = false;
    private boolean storageGranted = false;
    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult; other request
     * codes go to the superclass.
     */
    private final int permissionRequestCode = 124;

    private BrandmarkScanner sdk;
    /**
     * Kept in a field so onDestroy can unregister the same object that onCreate registered.
     */
    private BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> listener;
    private ImageButton scanButton;
    private ImageButton recordsButton;
    private boolean tutorialShown = false;
    /**
     * Set true in onCreate and cleared when the permission request is sent, so later
     * checkPermissions calls from onResume do not ask again.
     */
    private boolean pendingRequest;
    private boolean resumed = false;


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Intent intent = getIntent();

        intent.getBooleanExtra("showTutorial", false);

        sdk = BrandmarkScanner.getInstance(getApplicationContext());
        sdk.registerListener(listener = new BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult>() {
            @Override
            public void onResult(BrandmarkScanner.ScanResult result) {
                handleScanEvent(result);
            }
        });

        scanButton = (ImageButton) findViewById(R.id.ibStop);
        // Starts disabled; only navigate(homeAction) enables it.
        scanButton.setEnabled(false);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The scan button goes through locationAction, so location settings are checked
                // before navigate(scanAction) can run.
                navigate(locationAction);
            }
        });


        ImageButton settingsButton = (ImageButton) findViewById(R.id.ibSettingsScan);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigate(settingsAction);
            }
        });

        recordsButton = (ImageButton) findViewById(R.id.ibRecordsScan);
        recordsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
                startActivity(intent);
            }
        });

        // Lets the first checkPermissions call send a request; onResume runs right after onCreate
        // and then finds pendingRequest false.
        pendingRequest = true;

        checkPermissions();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Results are matched by permission name, so their order in the arrays does not
            // matter, and permissions absent from this result keep the values checkPermissions
            // set. Storage is recorded only here and is never checked in checkPermissions.
            for (int r = 0; r < permissions.length; r++) {
                if (Objects.equals(permissions[r], Manifest.permission.CAMERA)) {
                    cameraGranted = (grantResults[r] == PackageManager.PERMISSION_GRANTED);
                } else if (Objects.equals(permissions[r], Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    coarseLocationGranted = (grantResults[r] == PackageManager.PERMISSION_GRANTED);
                } else if (Objects.equals(permissions[r], Manifest.permission.ACCESS_FINE_LOCATION)) {
                    fineLocationGranted = (grantResults[r] == PackageManager.PERMISSION_GRANTED);
                } else if (Objects.equals(permissions[r], Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    storageGranted = (grantResults[r] == PackageManager.PERMISSION_GRANTED);
                }
            }

            // Either location grant is enough: coarse granted and fine denied still gives true.
            locationGranted = coarseLocationGranted || fineLocationGranted;

            navigate(homeAction);

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns whether the permission is already granted and adds it to the list only when it is
     * not, so one call both fills the request list and sets a granted flag.
     */
    private boolean addIfMissing(List<String> list, String permission) {
        if (!hasPermission(permission)) {
            list.add(permission);
            return false;
        }
        return true;
    }


    private void showAirplaneDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.airplane_mode_enabled));
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                startActivity(intent);
            }
        });
        // Cancel has an empty handler; the dialog still closes because AlertDialog buttons dismiss
        // it by default.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.show();
    }

    private void showWifiDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.wifi_not_enabled));
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.show();
    }

    private boolean hasPermission(String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When permissions are missing, the request is sent once and navigate(homeAction) waits for the
     * result callback. Later calls, or calls with nothing missing, refresh the button directly.
     */
    private void checkPermissions() {
        // Example: with camera granted and both location permissions missing, the list holds two
        // entries, cameraGranted is true and locationGranted false. The first call requests the
        // two; later calls go on to navigate(homeAction), which keeps the button disabled.
        List<String> permissions = new ArrayList<>();

        cameraGranted = addIfMissing(permissions, Manifest.permission.CAMERA);

        coarseLocationGranted = addIfMissing(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        fineLocationGranted = addIfMissing(permissions, Manifest.permission.ACCESS_FINE_LOCATION);

        locationGranted = coarseLocationGranted || fineLocationGranted;

        if (permissions.size() > 0) {
            if (pendingRequest) {
                pendingRequest = false;
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[0]),
                        permissionRequestCode);
                return;
            }
        }

        navigate(homeAction);
    }


    /**
     * RESOLUTION_REQUIRED shows the location-settings dialog when Wi-Fi is on and the Wi-Fi dialog
     * otherwise. SETTINGS_CHANGE_UNAVAILABLE shows the airplane dialog only when airplane mode is
     * on. Any other case, including that status with airplane mode off, shows a toast.
     */
    private void handleLocationError(int errorStatus) {

        if (errorStatus == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {

            if (isWifiOn()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.gps_network_not_enabled));
                builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                builder.show();

            } else {
                showWifiDialog();
            }

        } else if (errorStatus == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE && isAirplaneModeOn()) {

            showAirplaneDialog();

        } else {
            Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only asks the settings client whether current device settings satisfy a high-accuracy
     * request; no location updates are started. Success goes to navigate(scanAction), and failure
     * goes to handleLocationError with the status code taken from the ApiException.
     */
    private void requestLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        LocationSettingsRequest locationSettingsRequest = builder.build();

        LocationServices.getSettingsClient(this)
                .checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        navigate(scanAction);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                        handleLocationError(statusCode);
                    }
                });
    }


    /**
     * Both choices dismiss the popup, set the scanner's paused flag and barcode option, then call
     * navigate(scanAction) again; that call opens ScanActivity when sdk.isPaused() reports true.
     */
    private void showChoicePopup() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.choices, (ViewGroup) findViewById(R.id.rlChoices));

        // 200 by 240 dp: with density 2.75 the popup is 550 by 660 px
        int width = (int) (getResources().getDisplayMetrics().density * 200);
        int height = (int) (getResources().getDisplayMetrics().density * 240);
        // The true argument makes the popup focusable, so it takes input while shown.
        final PopupWindow popup = new PopupWindow(popupView, width, height, true);

        View yesView = popupView.findViewById(R.id.ivQRcode_yes);
        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

                sdk.setPaused(true);
                sdk.setBarcodeEnabled(true);
                navigate(scanAction);
            }
        });

        View noView = popupView.findViewById(R.id.ivQRcode_no);
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

                sdk.setPaused(true);
                sdk.setBarcodeEnabled(false);
                navigate(scanAction);
            }
        });

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Touches outside the popup arrive as ACTION_OUTSIDE because of setOutsideTouchable below;
        // they dismiss the popup and are consumed.
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popup.dismiss();
                    return true;
                }
                return false;
            }
        });

        popup.setOutsideTouchable(true);
        // Anchored to the scan button with zero offsets and aligned to it by the given gravity.
        popup.showAsDropDown(scanButton, 0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL);

    }

    /**
     * Both this method and isWifiOn read 0 when the setting is missing, which counts as off.
     */
    private boolean isAirplaneModeOn() {
        return Settings.System.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private boolean isWifiOn() {
        return Settings.System.getInt(getContentResolver(),
                Settings.Global.WIFI_ON, 0) != 0;
    }


    /**
     * homeAction only refreshes the scan button. scanAction checks device support again, then
     * opens ScanActivity if the scanner is paused and shows the choice popup otherwise. Codes with
     * no case, such as recordsAction, do nothing.
     */
    private void navigate(int action) {
        switch (action) {
            case homeAction:
                scanButton.setEnabled(cameraGranted && sdk.verifyDevice(false) && locationGranted);
                break;

            case scanAction:

                if (!sdk.verifyDevice(false)) {
                    Toast.makeText(this, "Sorry. Phone not supported.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (sdk.isPaused()) {
                    Intent scanIntent = new Intent(getApplicationContext(), ScanActivity.class);
                    startActivity(scanIntent);
                } else {
                    showChoicePopup();
                }

                return;

            case settingsAction:
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                return;

            case locationAction:
                requestLocationUpdates();
                return;
        }
    }


    /**
     * 3000 repeats the device check and discards its result, 3108 and 3109 refresh the scan
     * button, and 3129 and 3128 show or hide the records button; other codes are ignored.
     */
    private void handleScanEvent(BrandmarkScanner.ScanResult scanResult) {

        switch (scanResult.getCode()) {
            case 3000:
                sdk.verifyDevice(false);
                break;

            case 3108:
            case 3109:
                navigate(homeAction);
                break;

            case 3129:

                // Looked up again if the field is still null when the event arrives.
                if (recordsButton == null) {
                    recordsButton = (ImageButton) findViewById(R.id.ibRecordsScan);
                }
                recordsButton.setVisibility(View.VISIBLE);
                break;

            case 3128:
                if (recordsButton == null) {
                    recordsButton = (ImageButton) findViewById(R.id.ibRecordsScan);
                }
                // INVISIBLE hides the button but keeps its space in the layout.
                recordsButton.setVisibility(View.INVISIBLE);
                break;

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, so the immersive flags come back after
        // dialogs or other windows have taken focus.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks on every return to this screen, since permissions can be changed in system
        // settings while it is in the background.
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The core keeps one listener; the screen that is gone gives it up.
        sdk.unregisterListener(listener);
    }
}
