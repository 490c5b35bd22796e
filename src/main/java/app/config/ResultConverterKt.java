/*
 * Converts a library Result into the boxed form that Kotlin's Result uses. A Success yields its
 * plain value, and a Failure yields a failure wrapper built from its error.
 */
package app.config;

import com.zalsavel.android.core.data.result.Failure;
import com.zalsavel.android.core.data.result.Result;
import com.zalsavel.android.core.data.result.Success;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;

public final class ResultConverterKt {

    public static final <T, E extends Throwable> Object toResultValue(Result<? extends T, ? extends E> source) {

        Object result;
        if (source instanceof Success) {

            result = ((Success)source).getValue();
            return result;
        } else if (source instanceof Failure) {

            result = ((Failure)source).getError();
            return ResultKt.createFailure((Throwable)result);
        } else {
            // Any Result subtype other than Success or Failure ends in
            // NoWhenBranchMatchedException.
            throw new NoWhenBranchMatchedException();
        }
    }
}
