/*
 * Asks, through Android alert dialogs, how to deliver a receipt; choosing email chains into a
 * dialog that collects an address. Results reach a ReceiptChoiceListener in a fixed order:
 * onModeChosen, then onEmailEntered for email, then onDone.
 */
package app.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.cyridor.dispatch.x.R;

public class ReceiptDialogs {
	public static void showPrintDialog(final Activity activity, final ReceiptChoiceListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getString(R.string.Print_format));
		// Must list the modes in the same order as the labels below, because the tapped index
		// selects the mode from this array.
		final ReceiptDelivery modes[] = new ReceiptDelivery[] { ReceiptDelivery.PAPER, ReceiptDelivery.EMAIL };
		builder.setItems(new String[] { activity.getString(R.string.Paper), activity.getString(R.string.Email) },
			new DialogInterface.OnClickListener() {
				// The 'which' argument contains the index position
				// of the selected item
				public void onClick(DialogInterface dialog, int which) {
					ReceiptDelivery mode = modes[which];
					listener.onModeChosen(mode);
					// Paper calls onDone at once; email leaves onDone to the email dialog's OK
					// button.
					switch (mode) {
					case EMAIL:
						showEmailDialog(activity, listener);
						break;
					default:
						listener.onDone();
						break;
					}
				}
			});
		builder.show();

	}

	public static void showEmailDialog(final Activity activity, final ReceiptChoiceListener listener) {
		Context context = activity.getBaseContext();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(context.getString(R.string.email));
		final EditText emailInput = new EditText(activity);
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		builder.setView(emailInput);

		builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed in the same way as in the check that enabled the button.
				String email = emailInput.getText().toString().trim();
				listener.onEmailEntered(email);
				listener.onDone();
			}
		});
		builder.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel calls no listener method, so onDone is not called when email entry is
				// cancelled.
				dialog.cancel();
			}
		});

		final AlertDialog dialog = builder.create();

		dialog.show();
		// Looked up only after show(), once the dialog has created its buttons. OK starts disabled
		// so that an empty address cannot be confirmed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String email = s.toString().trim();
				boolean isValid = email.contains("@") && email.length() > 5;
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValid);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			}
		});
	}

	public interface ReceiptChoiceListener {
		public void onModeChosen(ReceiptDelivery mode);

		public void onEmailEntered(String email);

		public void onDone();
	}
}
