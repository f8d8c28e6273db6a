package app.talrotix.web;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.a_2;

public abstract class PermissionUtil {
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (a_2.a(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
