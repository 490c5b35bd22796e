package app.config;

import com.zalsavel.android.core.data.result.Failure;
import com.zalsavel.android.core.data.result.Result;
import com.zalsavel.android.core.data.result.Success;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;

public final class ResultConverterKt {

    /**
     * Success becomes its wrapped value, and Failure becomes a wrapped failure holding its error.
     * Any other Result subtype throws NoWhenBranchMatchedException.
     */
    public static final <T, E extends Throwable> Object toResultValue(Result<? extends T, ? extends E> $this$toResultValue) {

        Object result;
        if ($this$toResultValue instanceof Success) {

            kotlin.Result.Companion companion = kotlin.Result.Companion;
            result = ((Success)$this$toResultValue).getValue();
            return result;
        } else if ($this$toResultValue instanceof Failure) {

            kotlin.Result.Companion companion = kotlin.Result.Companion;
            result = ((Failure)$this$toResultValue).getError();
            return ResultKt.createFailure((Throwable)result);
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }
}
