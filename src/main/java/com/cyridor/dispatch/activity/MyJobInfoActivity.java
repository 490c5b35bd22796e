/*
 * Shows details of one job, named by the "jobid" extra, through a JobInfoUpdater bound to a view
 * with ten extra stop rows. The activity re-renders whenever a driver-manager event of type 1
 * arrives, and it closes once the job can no longer be found. A reject button goes through a
 * confirmation dialog before it asks the driver manager to act on the job.
 */
package com.cyridor.dispatch.activity;

import app.jobs.JobController;
import app.jobs.JobManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.dispatch.activity.util.JobInfoUpdater;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import java.util.ArrayList;

import model.Job;

import dialogs.ConfirmDialog;

public class MyJobInfoActivity extends DriverAppActivity implements JobController.StateListener, JobManager.JobListener {
    private DriverApp app;
    long jobId = 0;
    View jobInfoView;
    JobInfoUpdater jobInfoUpdater;

    ConfirmDialog confirmDialog;

    /**
     * Called with the job id when the reject confirmation is accepted
     *
     * @see ConfirmDialog.Callback
     */
    ConfirmDialog.Callback rejectCallback = new ConfirmDialog.Callback() {
        @Override
        public void onResult(Object obj) {
            if (obj != null) {
                app.getDriverManager().requestJobAction((Long) obj);
                // Closes right after requesting the action, without waiting for a reply.
                MyJobInfoActivity.this.finish();
            }
        }
    };

    private void refreshJobInfo() {
        Job job = app.getDispatchManager().getJobById(this.jobId);
        if (job != null) {
            jobInfoUpdater.showJob(job, null, false);
        } else {
            // A job missing from the dispatch manager closes the screen, so no stale details stay
            // visible.
            finish();
        }

    }

    @Override
    public void onUpdate(int event, Object obj) {
        // Only event 1 triggers a refresh; other event codes are ignored.
        if (event == 1) {
            refreshJobInfo();
        }
    }

    @Override
    public void onJobsChanged(int event) {

        if (event == 1) {
            refreshJobInfo();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (DriverApp) this.getApplicationContext();
        jobInfoUpdater = new JobInfoUpdater(app);
        confirmDialog = new ConfirmDialog(this);

        jobId = this.getIntent().getExtras().getLong("jobid");

        setContentView(R.layout.activity_my_job_info);
        jobInfoView = this.findViewById(R.id.job_info);

        // set up leg views: 10 stop views are inserted after the pickup view
        ArrayList<View> leg_views = new ArrayList<View>();

        View afterStopView = jobInfoView.findViewById(R.id.pickup_layout);
        ViewGroup parentViewGroup = (ViewGroup) afterStopView.getParent();

        // Stop rows go immediately after the pickup row, in order.
        int afterStopViewIndex = parentViewGroup.indexOfChild(afterStopView) + 1;

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Ten stop rows are created up front, labelled "Stop 1" to "Stop 10" and hidden; the
        // updater decides which ones to show.
        int count = 10;
        for (int s = 0; s < count; s++) {
            View stopView = inflater.inflate(R.layout.item_leg_info, parentViewGroup, false);

            TextView legDescTextView = (TextView) stopView.findViewById(R.id.item_leg_desc_tv);
            legDescTextView.setText(this.getString(R.string.stop) + " " + Integer.toString(s + 1));

            leg_views.add(stopView);

            parentViewGroup.addView(stopView, afterStopViewIndex + s);
            stopView.setVisibility(View.GONE);
        }

        jobInfoUpdater.bindViews(jobInfoView, leg_views);
        final Button reject_button = (Button) findViewById(R.id.mji_reject_button);
        // Whether rejecting is allowed is checked once, at creation, and is not re-evaluated on
        // refresh.
        reject_button.setEnabled(app.getDriverManager().canRejectJob(jobId, false));
        reject_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The job id travels through the dialog as a Long and comes back to rejectCallback
                // as its result.
                confirmDialog.show(R.string.Reject_job,
                        R.string.Are_you_sure_q,
                        R.string.Yes,
                        R.string.No,
                        rejectCallback,
                        new Long(jobId));
            }
        });

        refreshJobInfo();


    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {

        // Listener registration is tied to onResume/onPause, so no refreshes happen while the
        // screen is in the background.
        app.getDriverManager().removeListener(this);

        super.onPause();
    }

    public void onResume() {
        super.onResume();

        app.getDriverManager().addListener(this);
    }

}
