package tasks;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import app.dispatch.ui.NavigationLauncher;
import model.JobQueue;

/**
 * One kind of task the current-job screen shows for the head of the driver's queue (no task, a
 * job, away, a bus run). The screen binds each to itself, hands it the queue's head entry, and
 * passes on results, dialogs, locations and pauses.
 */
public interface TaskView {
    View asView();

    /** Shows entry; false when there is nothing to show. */
    boolean refreshTask(JobQueue.QueueEntry entry);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    Dialog createDialog(int id);

    void bind(NavigationLauncher launcher);

    void onLocationChanged(Location location);

    void onPause();
}
