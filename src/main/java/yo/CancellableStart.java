/*
 * Starts a coroutine through its dispatcher in cancellable mode, resuming it with Unit. If
 * interception or dispatch throws, the completion continuation is resumed with that failure and
 * the same exception is then rethrown to the caller, so the failure is both reported and
 * propagated.
 */
package yo;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CancellableStart {
    // Resumes the completion with the failure, then rethrows it
    private static final void dispatcherFailure(Continuation<?> completion, Throwable exception) {
        // The throw is caught below and passed to rethrow, whose generic cast lets any Throwable,
        // checked ones included, leave a method that declares none.
        try {
            completion.resumeWith(ResultKt.createFailure(exception));
            throw exception;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static final void startCoroutineCancellable(Continuation<? super Unit> continuation, Continuation<?> completion) {
        try {
            // This overload resumes an already created continuation, while the other builds one
            // from block, receiver and completion first.
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable exception) {
            dispatcherFailure(completion, exception);
        }
    }

    public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
            Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
        } catch (Throwable exception) {
            dispatcherFailure(completion, exception);
        }
    }

    // Mask bit 4 means no cancellation handler was passed
    public static void startCoroutineCancellableDefault(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
        // E.g. mask 6 gives 6 & 4 = 4, so null is passed, while mask 2 gives 0 and onCancellation
        // is kept; unused is ignored.
        startCoroutineCancellable(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    /**
     * Declared to return RuntimeException only so callers can write throw rethrow(...), though it
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
