package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * A yes/no question. Either built with its question and the action for "yes" and shown with
 * show(), or kept by a screen and shown with show(title, message, yes, no, callback, tag): the
 * callback then gets the tag for "yes" and null for "no".
 */
public class ConfirmDialog {
    /**
     * The answer: onResult gets the tag passed to show for yes and null for no; a screen that only
     * acts on yes overrides onConfirm instead.
     */
    public interface Callback {
        default void onResult(Object obj) {
            if (obj != null) {
                onConfirm(obj);
            }
        }

        default void onConfirm(Object obj) {
        }
    }

    private final Activity activity;
    private int title;
    private int message;
    private View.OnClickListener onYes;
    private AlertDialog dialog;

    public ConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    public ConfirmDialog(Activity activity, int title, int message, View.OnClickListener onYes) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.onYes = onYes;
    }

    public void show() {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (d, which) -> onYes.onClick(null))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void show(int title, int message, int yes, int no, final Callback callback, final Object tag) {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, (d, which) -> callback.onResult(tag))
                .setNegativeButton(no, (d, which) -> callback.onResult(null))
                .setOnCancelListener(d -> callback.onResult(null))
                .show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
