package dialog;

import android.app.Activity;
import android.app.AlertDialog;

/** A message with a title and an OK button. */
public class MessageDialog {
    private final Activity activity;
    private final int title;
    private final int message;

    public MessageDialog(Activity activity, int title, int message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    public void show() {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
