/*
 * Checks each of the two permissions and asks for just the ones not yet granted, all in one system
 * request; when both are held, nothing is asked.
 */
package support;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Work for the first screen: asks at once for the camera and location permissions that the scan
 * needs, so that they are settled before the home screen checks them.
 */
public final class StartupTasks {
    private StartupTasks() {
    }

    public static void run(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // 124 is the request code the activity gets back with the user's answer; toArray with
            // an empty array returns an array sized to the missing list.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 124);
        }
    }
}
