package yo;

import jl.b0_2;
import jl.t_2;
import jl.u_2;

import nl.d_2;

import app.functions.l_2;
import app.functions.p_2;

import xo.m_2;

public final class a_2 {
    // Resumes the completion with the failure, then rethrows it
    private static final void a(d_2<?> completion, Throwable exception) {
        // The completion is resumed before the throw, so it learns of the failure even though the
        // exception still propagates.
        try {
            t_2.a_2 companion = t_2.b;
            completion.resumeWith(t_2.b(u_2.a(exception)));
            throw exception;
        } catch (Throwable undeclared) {
            // Passes the Throwable through without wrapping it, checked or not.
            throw rethrow(undeclared);
        }
    }

    /**
     * If intercepting or resuming fails, the completion is resumed with that failure and the
     * failure is rethrown.
     */
    public static final void b(d_2<? super b0_2> continuation, d_2<?> completion) {
        try {
            d_2 intercepted = ol.b_2.c(continuation);
            t_2.a_2 companion = t_2.b;
            m_2.c(intercepted, t_2.b(b0_2.a), null, 2, null);
        } catch (Throwable exception) {
            a(completion, exception);
        }
    }

    public static final <R, T> void c(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver,
            d_2<? super T> completion, l_2<? super Throwable, b0_2> onCancellation) {
        try {
            // Binds block to receiver and completion, then starts it by resuming the intercepted
            // continuation. onCancellation is passed through unchanged.
            d_2 intercepted = ol.b_2.c(ol.b_2.a(block, receiver, completion));
            t_2.a_2 companion = t_2.b;
            m_2.b(intercepted, t_2.b(b0_2.a), onCancellation);
        } catch (Throwable exception) {
            a(completion, exception);
        }
    }

    // Mask bit 4 means no cancellation handler was passed
    public static void d(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object unused) {
        c(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. This method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
