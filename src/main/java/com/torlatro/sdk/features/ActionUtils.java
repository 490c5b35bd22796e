/*
 * Builds the launch Intent for the SDK activity from an Action. The action is validated first,
 * then parcelled into the Intent as an extra.
 */
package com.torlatro.sdk.features;

import android.content.Context;
import android.content.Intent;

import com.torlatro.sdk.ui.TorlatroActivity;

import kotlin.Result;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;


public final class ActionUtils {
    private static final CoroutineScope headlessScope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());

    /**
     * A failed validation surfaces as an ActionValidationError that wraps the cause, and no Intent
     * is built.
     */
    private static final Intent buildIntent(Context context, Action action) {
        try {
            Throwable failure;
            Object validation = action.validate_d1pmJ48();
            // Any validation value that is not a Result.Failure, such as the default Unit, counts
            // as a pass.
            failure = validation instanceof Result.Failure ? ((Result.Failure) validation).exception : null;
            if (failure != null) {
                throw new ActionValidationError(failure);
            }
            Intent intent = new Intent(context, TorlatroActivity.class);
            // The whole action travels as a Parcelable under this key for the activity to read
            // back.
            intent.putExtra("TorlatroSDKActivity::Action", action);
            return intent;
        } catch (Throwable thrown) {
            // Rethrows the caught throwable itself, so callers see the ActionValidationError
            // unchanged and not a wrapper around it.
            throw rethrow(thrown);
        }
    }

    public static final Intent charge(Payment payment, Context context) {
        return ActionUtils.buildIntent(context, payment);
    }

    public static final Intent show(Information information, Context context) {
        return ActionUtils.buildIntent(context, information);
    }

    // Rethrows any throwable unchanged, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
