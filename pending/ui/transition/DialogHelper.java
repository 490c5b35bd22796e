package ui.transition;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import jl.b0_2;

import cardreader.feature.StringIds;

import app.functions.a_2;

public final class DialogHelper {

    /**
     * Configures and returns the same builder it was given. The caller still creates and shows the
     * dialog.
     */
    public static final AlertDialog.Builder buildConfirmDialog(AlertDialog.Builder builder,
                                                   a_2 negativeAction,
                                                   a_2 positiveAction) {
        return configureDialog(builder, negativeAction, positiveAction);
    }

    private static final AlertDialog.Builder configureDialog(AlertDialog.Builder builder, final a_2<b0_2> negativeAction, final a_2<b0_2> positiveAction) {
        builder.i(builder.b().getString(StringIds.dialogMessage));
        builder.k(builder.b().getString(StringIds.positiveButtonText), (dialog, which) -> invokeAndDismiss(positiveAction, dialog, which));
        builder.q(builder.b().getString(StringIds.negativeButtonText), (dialog, which) -> dismissAndInvoke(negativeAction, dialog, which));
        builder.d(false);
        return builder;
    }

    /**
     * The positive action runs before the dialog is dismissed.
     */
    private static final void invokeAndDismiss(a_2 positiveAction, DialogInterface dialog, int i) {
        positiveAction.invoke();
        dialog.dismiss();
    }

    /**
     * The negative action runs only after the dialog is dismissed.
     */
    private static final void dismissAndInvoke(a_2 negativeAction, DialogInterface dialog, int i) {
        dialog.dismiss();
        negativeAction.invoke();
    }
}
