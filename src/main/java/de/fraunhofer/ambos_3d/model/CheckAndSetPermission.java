/*
 * Wraps the Android runtime check and request for write access to external storage on behalf of
 * one activity. hasPermission asks ContextCompat for the current grant state and logs it.
 * requestPermission calls it first and opens the system dialog only when access is missing.
 */
package de.fraunhofer.ambos_3d.model;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class CheckAndSetPermission {
    private static final String TAG = CheckAndSetPermission.class.getSimpleName();

    private final Activity activity;
    /**
     * Request code passed to requestPermissions; the activity's permission result callback gets
     * this value back, so it can tell which request answered.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    public CheckAndSetPermission(Activity mainActivity) {
        this.activity = mainActivity;
    }

    public boolean hasPermission() {
        // Write permission is needed, check if already granted
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "hasPermission = true");
            return true;
        }
        else {
            Log.d(TAG, "hasPermission = false");
            return false;
        }

    }

    public void requestPermission() {
        if (! hasPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

}
