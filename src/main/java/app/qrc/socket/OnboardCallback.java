/*
 * Passes the outcome of an enqueued OkHttp call to the stored function: I/O failures arrive
 * wrapped in a Failure, and each received response, including error statuses, is mapped to a
 * create result.
 */
package app.qrc.socket;

import com.zalsavel.android.core.data.result.Failure;
import com.zalsavel.android.core.data.result.Result;

import java.io.IOException;

import kotlin.Unit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import kotlin.jvm.functions.Function1;

public final class OnboardCallback implements Callback {
    final Function1<Result<? extends CreateResult, ? extends Throwable>, Unit> callback;

    public OnboardCallback(Function1<? super Result<? extends CreateResult, ? extends Throwable>, Unit> callback) {
        // Unchecked cast drops the wildcard for invocation; it has no effect at run time.
        this.callback = (Function1<Result<? extends CreateResult, ? extends Throwable>, Unit>) (Function1) callback;
    }

    @Override
    public void onFailure(Call call, IOException iOException) {
        callback.invoke(new Failure<>(iOException));
    }

    @Override
    public void onResponse(Call call, Response response) {
        callback.invoke(QrcMapperKt.toCreateResult(response));
    }
}
