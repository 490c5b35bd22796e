/*
 * Chooses how uploads are scheduled. An interval of zero gives the scheduler from
 * LazyStarter.UploaderFactory; any other value gives a WorkScheduler that uses the interval, the
 * unit and both constraint flags.
 */
package analytics.dispatch;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import app.sdk.info.BluetoothConfig;

public interface Scheduler {
    Factory FACTORY = Factory.INSTANCE;

    void schedule();

    final class Factory  {
        static final Factory INSTANCE = new Factory();

        public final Scheduler create(Context context, long interval,
                                      TimeUnit unit, boolean requireNetwork,
                                      boolean requireCharging) {
            if (interval == 0L) {
                return LazyStarter.UploaderFactory.create(context);
            } else {
                // The Bluetooth connection info supplies the capability check that WorkScheduler
                // uses to decide whether the network constraint applies.
                return new WorkScheduler(context, interval, unit,
                        BluetoothConfig.Companion.connectionInfo(), requireNetwork,
                        requireCharging);
            }
        }

        private Factory() {
        }
    }
}
