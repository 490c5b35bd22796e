package app.config;

import com.zalsavel.android.core.data.result.Failure;
import com.zalsavel.android.core.data.result.Result;
import com.zalsavel.android.core.data.result.Success;

import base.NoWhenBranchMatchedException;
import base.ResultValue;
import base.ThrowableWrapper;

public final class ResultConverterKt {

    /**
     * Success becomes its wrapped value, and Failure becomes a wrapped failure holding its error.
     * Any other Result subtype throws NoWhenBranchMatchedException.
     */
    public static final <T, E extends Throwable> Object toResultValue(Result<? extends T, ? extends E> $this$toResultValue) {

        Object result;
        if ($this$toResultValue instanceof Success) {

            ResultValue.ResultValueCompanion companion = ResultValue.Companion;
            result = ((Success)$this$toResultValue).getValue();
            return ResultValue.wrap(result);
        } else if ($this$toResultValue instanceof Failure) {

            ResultValue.ResultValueCompanion companion = ResultValue.Companion;
            result = ((Failure)$this$toResultValue).getError();
            return ResultValue.wrap(ThrowableWrapper.createFailure((Throwable)result));
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }
}
