package app.dispatch.ui;

import com.cyridor.dispatch.activity.JobViewTabActivity;

/**
 * Told when a job view tab is selected, so the other open tab screens follow.
 */
public interface JobTabListener {
    void onJobTabSelected(JobViewTabActivity.JobTab tab);
}
