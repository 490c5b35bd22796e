package cardreader.update;

import android.content.Context;

import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationWorker;

import i1.q_2;
import i1.z_2;

public final class UpdateNotificationScheduler implements UpdateNotifier {
    public final z_2 workManager;
    public final q_2 workRequest;

    public UpdateNotificationScheduler(Context context) {
        workManager = z_2.h(context);
        // One request is built here and reused by every schedule call.
        workRequest = new q_2.a_2(UpdateNotificationWorker.class).b();
    }

    @Override
    public void cancel() {
        // cancel and schedule must use the same work name, or cancel misses the scheduled work.
        workManager.b("work_name_update_notification");
    }

    @Override
    public void schedule() {
        workManager.f("work_name_update_notification", i1.f_2.KEEP, workRequest);
    }
}
