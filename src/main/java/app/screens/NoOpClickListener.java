/*
 * Dialog button listener that does nothing, so the button only closes the dialog.
 */
package app.screens;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
