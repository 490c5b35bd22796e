package app.screens;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.activity.MainActivity;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Start-shift click. On Android 10 and later, background location must be granted before the new
 * shift screen opens. Otherwise it either requests the permission or shows a dialog that leads to
 * the app settings.
 */
class StartShiftAction implements MainMenuFragment.MenuAction {

	final MainMenuFragment fragment;

	StartShiftAction(MainMenuFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run2() {
		MainActivity activity = ((MainActivity) fragment.getActivity());

		// query for background location permission (if needed) & open 'add shift' fragment
		boolean requiresBackgroundLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		// Below Android 10 there is no separate background permission, so it is treated as
		// granted.
		boolean hasBackgroundLocation = requiresBackgroundLocation && EasyPermissions.hasPermissions(fragment.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		// The main menu warns while background location is missing (a set flag clears the warning).
		if (requiresBackgroundLocation) fragment.app.reportWarningFlagged(MainMenuFragment.WarningReason.WARNING_BGLOC_PERMISSION, hasBackgroundLocation);
		if (!requiresBackgroundLocation || hasBackgroundLocation) {
			activity.replaceFragmentWithBackStack(R.id.fragment_container, NewShiftFragment.newInstance(), "NewShiftFragment");
			return;
		}

		// check if we will be able to show the dialog (if we have to go to settings app)
		boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

		// ask for background permission
		if (showDialog) {
			// Code 420 must match the check in MainMenuFragment.onRequestPermissionsResult.
			EasyPermissions.requestPermissions(
			  fragment,
			  fragment.app.getString(R.string._app_permissions_rationale_location),
			  420,
			  Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			return; // wait for onRequestPermissionsResult()
		}

		// display background permission dialog
		new AlertDialog.Builder(fragment.getActivity())
		  .setMessage(fragment.app.getString(R.string._app_permissions_rationale_location))
		  .setPositiveButton(R.string.ok, new NoOpClickListener())
		  .setOnDismissListener(new AppSettingsDismissListener(activity))
		  .show();
	}

}
