/*
 * Checks, without prompting the user, whether the app already holds certain groups of runtime
 * permissions: storage or media with camera, camera alone, and both location permissions. Each
 * check calls ContextCompat.checkSelfPermission and compares the result with PERMISSION_GRANTED. A
 * group returns true only when every permission in it is granted.
 */
package app.security;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 권한 확인 유틸리티 (SRP).
 */
public abstract class PermissionChecker {

    /**
     * The answer depends on the SDK level of the running device, so the same grants can give
     * different results on different devices. The && chain stops at the first permission that is
     * not granted.
     */
    public static boolean hasStorageAndCameraPermissions(Context context) {
        // On API 33 and above, READ_MEDIA_IMAGES plus CAMERA is required. Below that, read and
        // write external storage plus CAMERA are all required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Checks only CAMERA, so it can be true while hasStorageAndCameraPermissions is false.
     */
    public static boolean hasCameraPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both permissions are required. A device that granted only ACCESS_COARSE_LOCATION gives
     * false.
     */
    public static boolean hasLocationPermissions(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
