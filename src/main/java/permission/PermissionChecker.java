package permission;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.cyridor.dispatch.x.R;

import app.screens.PermissionsFragment;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Checks the runtime permissions the app needs (the list the permissions screen asks for).
 */
public class PermissionChecker {
    public static boolean hasPermissions(Context context) {
        return EasyPermissions.hasPermissions(context, PermissionsFragment.REQUIRED_PERMISSIONS);
    }

    /** True when every required permission is granted; otherwise, with notify, tells the driver why. */
    public static boolean checkPermission(Context context, boolean notify) {
        if (hasPermissions(context)) {
            return true;
        }
        if (notify) {
            Toast.makeText(context, R.string._app_permissions_rationale, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public static boolean checkLocationPermission(Context context, boolean notify) {
        if (EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        if (notify) {
            Toast.makeText(context, R.string._app_permissions_rationale_location, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /** Run after a connectivity change: the permissions are read again. */
    public static void refresh(Context context) {
        hasPermissions(context);
    }
}
