/*
 * Builds Material snackbars whose message text is drawn in the app's white color: an indefinite
 * no-connection bar with a retry action, and a long bar with a given message.
 */
package com.fenvevo.merchant.helpers;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fenvevo.merchant.R;

import com.google.android.material.R.id;

public class SnackbarHelper {

	public static Snackbar createNoConnectionSnackBar(View view, View.OnClickListener listener) {
		// Indefinite length keeps the bar up until it is dismissed or the retry runs.
		Snackbar bar = Snackbar.make(view, R.string.sumup_connection_lost, Snackbar.LENGTH_INDEFINITE).setAction(R.string.sumup_btn_retry, listener);

		setSnackBarTextColor(bar, view.getResources().getColor(R.color.sumup_white));

		return bar;
	}

	public static Snackbar createSnackBarLong(View view, @StringRes int message) {
		Snackbar bar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

		setSnackBarTextColor(bar, ContextCompat.getColor(view.getContext(), R.color.sumup_white));

		return bar;
	}

	/**
	 * Builds the no-connection bar and shows it at once; the bar is not returned.
	 */
	public static void getNoConnectionSnackbar(View view, View.OnClickListener listener) {
		createNoConnectionSnackBar(view, listener).show();
	}

	private static void setSnackBarTextColor(Snackbar bar, @ColorInt int color) {
		// Finds the message view by the Material library's snackbar_text id so it can be
		// recolored.
		TextView tv = (TextView) bar.getView().findViewById(id.snackbar_text);
		tv.setTextColor(color);
	}
}
