/*
 * Turns the outcome of an asynchronous OkHttp call into a Result for the stored function:
 * connection or I/O failures become a Failure, and every response that arrives, error statuses
 * included, is mapped to a session status result.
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

public final class DeletePaymentCallback implements Callback {
    final Function1<Result<? extends SessionStatusResult, ? extends Throwable>, Unit> callback;

    public DeletePaymentCallback(Function1<? super Result<? extends SessionStatusResult, ? extends Throwable>, Unit> callback) {
        // Unchecked raw cast so the field can be invoked with a Result; behavior is unchanged.
        this.callback = (Function1<Result<? extends SessionStatusResult, ? extends Throwable>, Unit>) (Function1) callback;
    }

    @Override
    public void onFailure(Call call, IOException iOException) {
        callback.invoke(new Failure<>(iOException));
    }

    @Override
    public void onResponse(Call call, Response response) {
        callback.invoke(QrcMapperKt.toSessionStatusResult(response));
    }
}
