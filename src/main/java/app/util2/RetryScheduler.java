/*
 * Retries a request after failures, with growing delays posted on a Handler. Each retryNow starts
 * a new request id, and failures or pending retries that carry an older id are ignored.
 */
package app.util2;

import android.os.Handler;

public class RetryScheduler {
    static final long[] DELAYS_MS = {500, 500, 1_000, 5_000, 30_000, 60_000};
    Handler handler;
    RetryCallback callback;
    int requestId = 0;
    int retryCount = 0;

    public RetryScheduler(RetryCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void retryNow() {
        retryCount = 0;
        callback.onRetry(++requestId);
    }

    public void onFailure(Integer requestId) {
        if (requestId == this.requestId) {
            // trigger retry
            retryCount++;
            // retryCount rises before indexing, so the first failure waits DELAYS_MS[1] = 500 ms,
            // the second 1,000 ms, and the fifth and later failures 60,000 ms.
            long delayMs = DELAYS_MS[Math.min(retryCount, DELAYS_MS.length - 1)];
            System.out.println("Request failed, trying again in: " + delayMs + "ms");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the delay ends, because retryNow may have moved to a
                    // newer id in the meantime.
                    if (requestId == RetryScheduler.this.requestId) {
                        callback.onRetry(requestId);
                    }
                }
            }, delayMs);
        }
    }

    public interface RetryCallback {
        void onRetry(Integer requestId);
    }
}
