/*
 * Front screen that gates sign-in on a set of runtime permissions and shows the device id and app
 * version. Tapping sign-in opens the sign-in fragment if all are granted; otherwise an explanation
 * popup activity opens, and only its OK result starts the EasyPermissions request, with background
 * location added on API 29. The permission result records which were denied and refreshes the
 * views: if any denied one is permanently denied, the sign-in button is replaced by a blocking
 * layout whose button opens the app's system settings page. The fragment also registers as a
 * session state listener, but that callback does nothing.
 */
package app.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config2.FeatureFlags;
import app.jobs.SessionManager;
import com.cyridor.dispatch.activity.BasicMessagePopupActivity;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionsFragment extends Fragment implements SessionManager.StateListener {

    /**
     * Built once in the static block from the SDK level and the SMS feature flag.
     */
    public static final String[] REQUIRED_PERMISSIONS;
    /**
     * Request code shared by the popup launch in requestPermissions and the check in
     * onActivityResult.
     */
    int permissionRequestCode = 1001;

    private Button signInButton;
    private Button appPermissionsButton;
    private TextView deviceIdText;
    private TextView versionText;
    private LinearLayout blockingPermissionsLayout;

    private DriverApp app;
    /**
     * Holds only the denials from the latest permission result; it is cleared on each result.
     */
    HashSet<String> deniedPermissions = new HashSet<>();

    /**
     * Pushes sign-in onto the back stack so back returns here; the host must be MainActivity.
     */
    private void openSignIn() {
        ((MainActivity) getActivity()).replaceFragmentWithBackStack(R.id.fragment_container, SignInFragment.newInstance(), "SignInFragment");
    }

    public static PermissionsFragment newInstance() {
        return new PermissionsFragment();
    }

    /**
     * Returns early before onCreateView has found the views. The blocking layout appears only when
     * a required permission is missing, the last result had denials, and one of them is
     * permanently denied, e.g. after RECORD_AUDIO is denied with "don't ask again".
     */
    private void updatePermissionViews() {
        if (blockingPermissionsLayout == null || signInButton == null) {
            return;
        }

        if (!EasyPermissions.hasPermissions(getContext(), REQUIRED_PERMISSIONS) &&
                !deniedPermissions.isEmpty() &&
                EasyPermissions.somePermissionPermanentlyDenied(PermissionsFragment.this, new ArrayList<>(deniedPermissions))) {

            blockingPermissionsLayout.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);

        } else {

            blockingPermissionsLayout.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK from the explanation popup leads to the system request; cancelling it or
        // returning from settings does nothing here.
        if (requestCode == permissionRequestCode && resultCode == Activity.RESULT_OK) {
            ArrayList<String> presentPermissions = new ArrayList<>();
            presentPermissions.addAll(Arrays.asList(REQUIRED_PERMISSIONS));

            // Android 10 (API level 29) only
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // Requested only on API 29 exactly and not part of REQUIRED_PERMISSIONS, so its
                // denial alone never blocks sign-in.
                presentPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            // Uses request code 1; onRequestPermissionsResult handles results without checking the
            // code.
            EasyPermissions.requestPermissions(PermissionsFragment.this,
                    app.getString(R.string._app_permissions_rationale),
                    1, presentPermissions.toArray(new String[]{}));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DriverApp) getActivity().getApplication();
        // Registered here and removed in onDestroy.
        app.getSessionManager().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_front_page, container, false);

        signInButton = (Button) view.findViewById(R.id.fragment_front_page_button_sign_in);
        deviceIdText = (TextView) view.findViewById(R.id.fragment_front_page_text_view_device_id);
        versionText = (TextView) view.findViewById(R.id.fragment_front_page_text_view_version);
        blockingPermissionsLayout = (LinearLayout) view.findViewById(R.id.fragment_front_page_blocking_permissions);
        appPermissionsButton = (Button) view.findViewById(R.id.fragment_front_page_button_app_permissions);

        blockingPermissionsLayout.setVisibility(View.GONE);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grants are checked at tap time, so permissions given in settings take effect
                // without re-requesting.
                if (EasyPermissions.hasPermissions(getContext(), REQUIRED_PERMISSIONS)) {
                    openSignIn();
                } else {
                    PermissionsFragment.this.requestPermissions();
                }
            }
        });

        appPermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's system details page, where permanently denied permissions can
                // be changed; onResume refreshes the views on return.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getContext().getPackageName(), null)), 2);
            }
        });

        String deviceId = app.getSessionManager().getDeviceId();
        // The device id line is hidden when no id is known.
        if (deviceId != null) {
            deviceIdText.setText(getResources().getString(R.string.Device_ID) + " " + deviceId);
            deviceIdText.setVisibility(View.VISIBLE);
        } else {
            deviceIdText.setVisibility(View.GONE);
        }

        // Shows the version name with a "v" prefix; if the package lookup fails the line is
        // hidden.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String appVersionString = "v" + (pInfo.versionName);
            versionText.setText(appVersionString);
            versionText.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setVisibility(View.GONE);
            e.printStackTrace();
        }

        updatePermissionViews();

        return view;
    }

    @Override
    public void onDestroy() {
        app.getSessionManager().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        deniedPermissions.clear();
        // permissions and grantResults are parallel arrays, so index i pairs each name with its
        // result.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        updatePermissionViews();
        // Moves on as soon as every required permission is held, even if background location was
        // refused.
        if (EasyPermissions.hasPermissions(getContext(), REQUIRED_PERMISSIONS)) {
            openSignIn();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes after returning from the settings page, where grants may have changed.
        updatePermissionViews();
    }

    void requestPermissions() {
        // The popup class goes through DriverApp.resolveClass, and its text is passed in the
        // "msgtext" extra.
        Intent intent = new Intent(app.getApplicationContext(), DriverApp.resolveClass(BasicMessagePopupActivity.class));
        intent.putExtra("msgtext", app.getString(R.string._background_location_info));
        startActivityForResult(intent, permissionRequestCode);
    }


    @Override
    public void onStateChanged(int state, Object info) {
        /* NOOP */
    }

    static {
        // API 31+ adds the two Bluetooth permissions; below API 33 storage write is added and from
        // 33 on notifications instead, so exactly one of those two is present. With the SMS flag
        // set on API 33 that makes 3 + 2 + 1 + 1 = 7 permissions.
        String[] commonPermissions = new String[]{
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.RECORD_AUDIO",
                "android.permission.READ_PHONE_STATE"
        };

        ArrayList<String> perms = new ArrayList<>(Arrays.asList(commonPermissions));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add("android.permission.BLUETOOTH_CONNECT");
            perms.add("android.permission.BLUETOOTH_SCAN");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            perms.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add("android.permission.POST_NOTIFICATIONS");
        }

        if (FeatureFlags.smsEnabled) {
            perms.add("android.permission.SEND_SMS");
        }

        REQUIRED_PERMISSIONS = perms.toArray(new String[perms.size()]);
    }

}
