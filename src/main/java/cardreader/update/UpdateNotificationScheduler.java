/*
 * Schedules and cancels a one-time UpdateNotificationWorker as unique WorkManager work under a
 * fixed name. schedule uses KEEP, so if unfinished work with that name already exists, the new
 * request is ignored. cancel removes the work by the same name.
 */
package cardreader.update;

import android.content.Context;

import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationWorker;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class UpdateNotificationScheduler implements UpdateNotifier {
    public final WorkManager workManager;
    public final OneTimeWorkRequest workRequest;

    public UpdateNotificationScheduler(Context context) {
        workManager = WorkManager.getInstance(context);
        workRequest = new OneTimeWorkRequest.Builder(UpdateNotificationWorker.class).build();
    }

    @Override
    public void cancel() {
        workManager.cancelUniqueWork("work_name_update_notification");
    }

    @Override
    public void schedule() {
        workManager.enqueueUniqueWork("work_name_update_notification", androidx.work.ExistingWorkPolicy.KEEP, workRequest);
    }
}
