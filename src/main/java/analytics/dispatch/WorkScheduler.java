/*
 * Schedules analytics uploads as a uniquely named periodic WorkManager job built by UploadWork.
 * The WorkManager instance is fetched once in the constructor, and each schedule call rebuilds the
 * request from the stored interval and flags.
 */
package analytics.dispatch;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import app.sdk.info.ApiLevel;
import app.sdk.info.ConnectionInfo;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import upload.UploadWork;

public final class WorkScheduler implements Scheduler {
    public WorkManager workManager;
    public final Context context;
    public final long interval;
    public final TimeUnit unit;
    public final ConnectionInfo capabilities;
    public final boolean requireNetwork;
    public final boolean requireCharging;

    @Override
    public void schedule() {
        // Network is required only when requested and the capabilities support the Nougat API
        // level; the interval is converted to milliseconds, so 30 minutes becomes 1,800,000.
        PeriodicWorkRequest workRequest = UploadWork.buildRequest(unit.toMillis(interval),
                requireNetwork && this.capabilities.supports(ApiLevel.Nougat),
                requireCharging);
        // KEEP leaves an already enqueued job with this name as it is, so repeated calls do not
        // restart its period.
        workManager.enqueueUniquePeriodicWork("analytics_work_manager_unique_name", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    public WorkScheduler(Context context, long interval, TimeUnit unit,
                         ConnectionInfo capabilities, boolean requireNetwork, boolean requireCharging) {
        super();
        this.context = context;
        this.interval = interval;
        this.unit = unit;
        this.capabilities = capabilities;
        this.requireNetwork = requireNetwork;
        this.requireCharging = requireCharging;
        workManager = WorkManager.getInstance(context);
    }
}
