package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog shown from a layout: the subclass binds the layout's views and sets them up before it
 * shows; closing (closeDialog) and cancelling (back, cancelDialog) each tell the subclass once.
 */
public abstract class BaseAlertDialog {
    private final Activity activity;
    private final int layoutRes;
    private AlertDialog dialog;

    protected BaseAlertDialog(Activity activity, int layoutRes) {
        this.activity = activity;
        this.layoutRes = layoutRes;
    }

    protected abstract void bindViews(View root);

    protected void setUpViews() {
    }

    protected void onShowing() {
    }

    protected void onHiding() {
    }

    protected void onCancelled() {
    }

    protected void onClosed() {
    }

    public Activity getActivity() {
        return activity;
    }

    public void show() {
        View root = LayoutInflater.from(activity).inflate(layoutRes, null);
        bindViews(root);
        setUpViews();
        dialog = new AlertDialog.Builder(activity).setView(root).setOnCancelListener(d -> {
            if (dialog != null) {
                dialog = null;
                onHiding();
                onCancelled();
            }
        }).create();
        onShowing();
        dialog.show();
    }

    public void closeDialog() {
        AlertDialog shown = dialog;
        if (shown != null) {
            dialog = null;
            shown.dismiss();
            onHiding();
            onClosed();
        }
    }

    public void cancelDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
