/*
 * Fills an AlertDialog.Builder with a fixed confirmation message and positive and negative buttons
 * whose texts come from StringIds, wiring each button to a caller-supplied action. The dialog is
 * made non-cancelable, and the same builder is returned for the caller to show.
 */
package ui.transition;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;

import cardreader.feature.StringIds;

import kotlin.jvm.functions.Function0;

public final class DialogHelper {

    public static final AlertDialog.Builder buildConfirmDialog(AlertDialog.Builder builder,
                                                   Function0 negativeAction,
                                                   Function0 positiveAction) {
        return configureDialog(builder, negativeAction, positiveAction);
    }

    private static final AlertDialog.Builder configureDialog(AlertDialog.Builder builder, final Function0<Unit> negativeAction, final Function0<Unit> positiveAction) {
        builder.setMessage(builder.getContext().getString(StringIds.dialogMessage));
        // The positive action runs before the dialog is dismissed, whereas the negative button
        // dismisses first and then runs its action.
        builder.setPositiveButton(builder.getContext().getString(StringIds.positiveButtonText), (dialog, which) -> invokeAndDismiss(positiveAction, dialog, which));
        builder.setNegativeButton(builder.getContext().getString(StringIds.negativeButtonText), (dialog, which) -> dismissAndInvoke(negativeAction, dialog, which));
        // Back presses and outside touches cannot close the dialog, so it ends only through one of
        // the two buttons.
        builder.setCancelable(false);
        return builder;
    }

    private static final void invokeAndDismiss(Function0 positiveAction, DialogInterface dialog, int which) {
        positiveAction.invoke();
        dialog.dismiss();
    }

    private static final void dismissAndInvoke(Function0 negativeAction, DialogInterface dialog, int which) {
        dialog.dismiss();
        negativeAction.invoke();
    }
}
