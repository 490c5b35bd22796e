package dialogs;

import android.app.Activity;

/** Asks the driver to confirm an action; onConfirm gets the tag when the answer is yes. */
public class DialogHelper {
    public interface ConfirmCallback {
        void onConfirm(Object tag);
    }

    private final ConfirmDialog dialog;

    public DialogHelper(Activity activity) {
        dialog = new ConfirmDialog(activity);
    }

    public void confirm(int title, int message, int yes, int no, final ConfirmCallback callback, Object tag) {
        dialog.show(title, message, yes, no, new ConfirmDialog.Callback() {
            @Override
            public void onConfirm(Object result) {
                callback.onConfirm(result);
            }
        }, tag);
    }
}
