/*
 * Opens the system application-details settings screen for the activity's own package when the
 * dialog it is attached to is dismissed, using a "package" URI built from the activity's package
 * name.
 */
package app.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cyridor.driver.app.activity.MainActivity;

class AppSettingsDismissListener implements DialogInterface.OnDismissListener {

	final MainActivity activity;

	AppSettingsDismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

}
