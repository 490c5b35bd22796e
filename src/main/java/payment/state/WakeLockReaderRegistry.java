/*
 * Holds a partial wake lock while a DatecsTouchV1 reader is in its update states, so the device
 * stays awake from the update starting until it is applied, rebooting or failed. The registry
 * keeps one WakeLockReader per identifier under its lock and subscribes it to the reader's state
 * observable through the shared Dispatcher. UpdateStarted and UpdateBatch acquire the lock if none
 * is held. UpdateRebooting, UpdateFailed and UpdateApplying release it, and so does disconnection.
 */
package payment.state;

import android.os.PowerManager;

import app.observable.Observer;
import app.thread.Dispatcher;
import card.reader.ReaderCallback;
import card.reader.ReaderState;
import card.reader.ReaderStateListener;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class WakeLockReaderRegistry implements ReaderCallback {
    private final PowerManager powerManager;
    private final Dispatcher stateHub;

    private final Map<String, WakeLockReader> readers;

    public WakeLockReaderRegistry(PowerManager powerManager, Dispatcher stateHub) {
        this.powerManager = powerManager;
        this.stateHub = stateHub;
        readers = new LinkedHashMap<>();
    }

    @Override
    public void onReaderConnected(String identifier, ReaderModel model, ReaderStateListener output) {
        // Only this model is tracked, so other models never get a wake lock here.
        if (model != ReaderModel.DatecsTouchV1) {
            return;
        }

        final WakeLockReader ready;
        synchronized (this) {
            if (readers.containsKey(identifier)) {
                throw new AssertionError("Reader with tag '" + identifier + "' already registered");
            }
            ready = new WakeLockReader(powerManager, output);
            readers.put(identifier, ready);
        }
        ready.enter(stateHub);
    }

    @Override
    public void onReaderDisconnected(String identifier) {
        final WakeLockReader ready;
        synchronized (this) {
            ready = readers.remove(identifier);
        }
        if (ready != null) {
            ready.exit();
        }
    }

    public static final class WakeLockReader implements Observer<ReaderState> {
        private final PowerManager powerManager;
        private final ReaderStateListener output;

        /**
         * Set by acquireWakeLock and cleared by releaseWakeLock, so a non-null value marks a lock
         * this reader acquired.
         */
        private PowerManager.WakeLock wakeLock;

        public WakeLockReader(PowerManager powerManager, ReaderStateListener output) {
            this.powerManager = powerManager;
            this.output = output;
        }

        private final void releaseWakeLock() {
            PowerManager.WakeLock heldWakeLock = wakeLock;
            if (heldWakeLock != null) {
                heldWakeLock.release();
            }
            // Clearing the field lets the next update state create a fresh lock.
            wakeLock = null;
        }

        private final void acquireWakeLock() {
            // Repeated UpdateBatch states reuse the held lock instead of stacking new ones.
            if (wakeLock == null) {
                // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the
                // screen may turn off.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(1, "Acme::AcmeReaderUpdate");
                // The 2-hour timeout, 7,200,000 ms, lets the system drop the lock if no releasing
                // state ever arrives.
                wakeLock.acquire(TimeUnit.HOURS.toMillis(2));
                this.wakeLock = wakeLock;
            }
        }

        @Override
        public void onEvent(ReaderState state) {
            if (state instanceof ReaderStateMachine.ReaderState.UpdateStarted) {
                acquireWakeLock();
            } else if (state instanceof ReaderStateMachine.ReaderState.UpdateBatch) {
                acquireWakeLock();
            } else if (state instanceof ReaderStateMachine.ReaderState.UpdateRebooting) {
                releaseWakeLock();
            } else if (state instanceof ReaderStateMachine.ReaderState.UpdateFailed) {
                releaseWakeLock();
            } else if (state instanceof ReaderStateMachine.ReaderState.UpdateApplying) {
                releaseWakeLock();
            }
        }

        public final void enter(Dispatcher stateHub) {
            output.getState().addObserverWithContext(this, stateHub);
        }

        public final void exit() {
            // Removing the observer does not release a held lock, so it is released here.
            output.getState().removeObserver(this);
            releaseWakeLock();
        }
    }
}
