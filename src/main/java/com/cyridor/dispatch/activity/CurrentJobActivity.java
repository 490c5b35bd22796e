/*
 * Shows the driver's current task and vehicle status, and keeps them in step with the app's
 * driver, dispatch, location, zone and bus managers, which it registers with in onCreate and
 * unregisters from in onDestroy. In bus-run mode, four task views are kept in taskViews, keyed by
 * queue entry type. refreshCurrentTask reads the first entry of the shift queue, shows the
 * matching view and hides the others. It then recolours the status buttons and sets the progress
 * dialog. Most listener callbacks post that refresh through handler. In shift-closed mode only the
 * status bar is built, and refreshCurrentTask returns at once.
 */
package com.cyridor.dispatch.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.dispatch.view.ActiveJobView;
import com.cyridor.dispatch.view.AlarmButtonView;
import com.cyridor.dispatch.view.BusRunView;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import gps.GpsSource;

import java.util.HashMap;

import app.jobs.BusManager;
import app.jobs.ZoneCheckInManager;
import app.jobs.JobController;
import app.jobs.JobManager;
import app.jobs.SessionManager;

import model.JobQueue;
import model.ScopeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.ErrorLog;

import rentenex.AbstractQuanetro;

import app.dispatch.ui.NavigationLauncher;
import app.dispatch.ui.StatusBarView;
import tasks.TaskView;

import app.util2.TimeFormatter;

public class CurrentJobActivity extends DriverAppActivity implements BusManager.BusListener,
		NavigationLauncher, JobController.StateListener, JobManager.JobListener, GpsSource.GpsListener,
		ZoneCheckInManager.RefreshListener {
	public final static Logger log = LoggerFactory.getLogger(CurrentJobActivity.class
			.getCanonicalName());

	/**
	 * Static, so it lasts beyond one activity instance. It holds the job id last shown, so the job
	 * view is cleared only when the head job changes.
	 */
	private static long lastJobId = 0;
	DriverApp app;
	Handler handler = new Handler();

	Button availableButton;
	Button busyButton;
	Button awayButton;
	TextView availableStatus;
	TextView busyStatus;
	TextView awayStatus;
	HashMap<Integer, TaskView> taskViews; // Task view
	TaskView activeTask; // Currently active task view

	StatusBarView statusBarController;

	ProgressDialog progressDialog = null;
	/**
	 * Set once in onCreate from driver state 1. It chooses the layout and guards every use of
	 * taskViews and the status buttons, which exist only in that layout.
	 */
	boolean busRunMode = false;
	
	/**
	 * Opens CreateJobActivity from the busy button. It returns without doing anything when the
	 * flag bit is clear, or when a meter exists but is disabled and the session is missing or
	 * lacks flag 65536.
	 */
	private void startCreateJob() {
		// Only with the quanetro flag set; the meter must be on unless the session allows otherwise
		if ((app.getDriverManager().getFlags() & ScopeSet.QUANETRO_FLAG) != 0) {
			AbstractQuanetro meter = app.getJobSource().getQuanetro();
			SessionManager.SessionState ss = app.getSessionManager().getSessionState();
			if (meter != null && (meter.isEnabled() == false)
					&& ((ss == null) || (ss.hasFlag(65536) == false))) {
				return;
			}
			startActivity(new Intent(this, DriverApp.resolveClass(CreateJobActivity.class)));
		}
	}

	/**
	 * Resets all three buttons to blue with white text, and all three status labels to blue with
	 * grey text. It then highlights only the pair for vehicle state 1, 2 or 3; any other state
	 * leaves everything blue. An empty current job shows the plain vehicle-status layout and hides
	 * the control layout and the next-job label.
	 */
	private void updateStatusButtons(boolean currentJobEmpty) {
		// Update buttons
		int vstate = app.getDriverManager().getVehicleState();

		findViewById(R.id.control_vehiclestatus_layout).setVisibility(
				currentJobEmpty ? View.GONE : View.VISIBLE);
		findViewById(R.id.vehiclestatus_layout).setVisibility(
				currentJobEmpty ? View.VISIBLE : View.GONE);

		availableButton.setBackgroundResource(R.drawable.blue_button);
		busyButton.setBackgroundResource(R.drawable.blue_button);
		awayButton.setBackgroundResource(R.drawable.blue_button);
		availableButton.setTextColor(getResources().getColor(R.color.white));
		busyButton.setTextColor(getResources().getColor(R.color.white));
		awayButton.setTextColor(getResources().getColor(R.color.white));
		availableStatus.setBackgroundResource(R.drawable.blue_button);
		busyStatus.setBackgroundResource(R.drawable.blue_button);
		awayStatus.setBackgroundResource(R.drawable.blue_button);
		availableStatus.setTextColor(getResources().getColor(R.color.grey));
		busyStatus.setTextColor(getResources().getColor(R.color.grey));
		awayStatus.setTextColor(getResources().getColor(R.color.grey));
		switch (vstate) {
			case 2:
				busyButton.setBackgroundResource(R.drawable.red_button);
				busyStatus.setBackgroundResource(R.drawable.red_button);
				busyButton.setTextColor(getResources().getColor(R.color.white));
				busyStatus.setTextColor(getResources().getColor(R.color.white));
				break;
			case 3:
				awayButton.setBackgroundResource(R.drawable.yellow_button);
				awayStatus.setBackgroundResource(R.drawable.yellow_button);
				awayButton.setTextColor(getResources().getColor(R.color.white));
				awayStatus.setTextColor(getResources().getColor(R.color.white));
				break;
			// Only this case changes the available button's text. It shows Outside with yellow
			// while paused and Available with green otherwise, and the status label is green
			// either way.
			case 1:
				boolean outside = app.getDriverManager().isPaused();
				availableButton.setText(outside ? R.string.Outside : R.string.Available);
				if (outside) {
					availableButton.setBackgroundResource(R.drawable.yellow_button);
				} else {
					availableButton.setBackgroundResource(R.drawable.green_button);
				}
				availableStatus.setBackgroundResource(R.drawable.green_button);
				availableButton.setTextColor(getResources().getColor(R.color.white));
				availableStatus.setTextColor(getResources().getColor(R.color.white));
				break;
		}

		findViewById(R.id.nextjob_label_layout).setVisibility(
				currentJobEmpty ? View.GONE : View.VISIBLE);
	}

	public void setAwayDuration(final int duration) {
		// The duration is multiplied by 60 before it is sent, so a picked value of 15 goes out as
		// 900.
		app.getDriverManager().sendJobAction(0, duration * 60, true);
	}

	/**
	 * Called after every change that matters. The order is: hide all views, choose the view for
	 * the head entry, reset the job view when a new job appears, refresh the chosen view, update
	 * the buttons, then the dialog.
	 */
	public void refreshCurrentTask() {
		if (busRunMode == false) {
			return;
		}
		for (TaskView tv : taskViews.values()) {
			tv.asView().setVisibility(View.GONE);
		}
		JobQueue.QueueEntry qi = null;
		activeTask = null;
		JobQueue shiftState = app.getDriverManager().getShiftState();
		if (shiftState.entries.isEmpty() == false) {
			qi = shiftState.entries.get(0);
			// The queue entry type is the map key. An entry of type 3 shows the bus-run view, and
			// a type with no view falls through to the no-tasks view below.
			activeTask = taskViews.get(qi.type);
		}
		ActiveJobView activeJobView = (ActiveJobView) taskViews.get(1);
		if (activeTask == null) {
			// With no entry, or no view for its type, the no-tasks view at key 0 is used and the
			// job view at key 1 is reset.
			activeTask = taskViews.get(0);
			activeJobView.resetView();
		}
		if (qi != null && qi instanceof JobQueue.JobEntry) {
			long jid = ((JobQueue.JobEntry) qi).jobId;
			if (jid != lastJobId) {
				lastJobId = jid;
				activeJobView.clearJob();
			}
		}
		boolean currentJobEmpty = false;
		try {
			if (activeTask != null) {
				activeTask.asView().setVisibility(View.VISIBLE);
				// The task view's refresh reports whether the current job is empty. If it throws,
				// the error is logged and reported and the buttons are still updated with false.
				currentJobEmpty = activeTask.refreshTask(qi);
			}
		} catch (Throwable t) {
			log.error("Unable to refresh task", t);
			ErrorLog.report("Unable to refresh task", t);
		}

		updateStatusButtons(currentJobEmpty);
	
		updateProgressDialog();
	}

	/**
	 * Any dialog that is showing is dismissed first. A new one is shown only for signals 1 and 2
	 * (submitting) and 3 (loading), so any other signal leaves no dialog.
	 */
	public void updateProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		switch (app.getDriverManager().getSignal()) {
			case 1:
				progressDialog = ProgressDialog.show(this, "",
						getResources().getString(R.string.Submitting_ppp), true);
				break;
			case 2:
				progressDialog = ProgressDialog.show(this, "",
						getResources().getString(R.string.Submitting_ppp), true);
				break;
			case 3:
				progressDialog = ProgressDialog.show(this, "",
						getResources().getString(R.string.Loading_ppp), true);
				break;
		}
	}

	@Override
	public void onUpdate(int what) {
		if (activeTask instanceof BusRunView) {
			refreshCurrentTask();
		}
	}

	@Override
	public void onJobsChanged(final int what) {
		handler.post(new Runnable() {
			public void run() {
				switch (what) {
					case 1:
						refreshCurrentTask();
						break;
				}
			}
		});
	}

	@Override
	public DriverApp getDriverApp() {
		return this.app;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (activeTask != null) {
			activeTask.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DriverApp) getApplicationContext();
		// Each of these five registrations is matched by a removal in onDestroy.
		app.getDriverManager().addListener(this);
		app.getDispatchManager().addListener(this);
		app.getLocationService().addListener(this);
		app.getZoneCheckInManager().addRefreshListener(this);
		app.getBusManager().addListener(this);

		taskViews = new HashMap<Integer, TaskView>();
		busRunMode = app.getDriverManager().getDriverState() == 1;
		if (busRunMode) {
			setContentView(R.layout.activity_current_job);
			final BusRunView bv = (BusRunView) findViewById(R.id.active_busruntask);
			bv.initialize(app);

			// Keys 0 to 3 must match the queue entry types that refreshCurrentTask looks up. Key 1
			// must be an ActiveJobView, because refreshCurrentTask casts it.
			taskViews.put(0, (TaskView) findViewById(R.id.active_notasks));
			taskViews.put(1,
					(TaskView) findViewById(R.id.active_jobtask));
			taskViews.put(2,
					(TaskView) findViewById(R.id.active_awaytask));
			taskViews.put(3, bv);

			for (TaskView tv : taskViews.values()) {
				tv.bind(this);
			}

			availableButton = (Button) findViewById(R.id.available_button);
			availableButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SessionManager.SessionState ss = app.getSessionManager().getSessionState();
					// Pausing can be toggled only when a session exists and its status is
					// non-zero.
					if (ss != null && ss.status != 0) {
						app.getDriverManager().setPaused(
								!app.getDriverManager().isPaused());
						refreshCurrentTask();
					}
				}
			});
			availableStatus = (TextView) findViewById(R.id.available_statustext);

			busyButton = (Button) findViewById(R.id.busy_button);
			busyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startCreateJob();
				}
			});
			busyStatus = (TextView) findViewById(R.id.busy_statustext);

			awayButton = (Button) findViewById(R.id.away_button);
			awayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dialog id 1 is the away-duration picker built in onCreateDialog, unless the
					// active task supplies its own dialog for that id.
					showDialog(1);
				}
			});
			awayStatus = (TextView) findViewById(R.id.away_statustext);
			
			((AlarmButtonView)findViewById(R.id.alarm_view)).bind(app.getAlarmController());
		} else {
			setContentView(R.layout.activity_current_job_shift_closed);
		}

		statusBarController = new StatusBarView(app, this,
				(LinearLayout) findViewById(R.id.statusbar_holder));

		refreshCurrentTask();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The active task view gets the first chance to build any dialog id. The activity builds
		// one itself only when the view returns null.
		Dialog dialog = null;

		if (activeTask != null) {
			dialog = activeTask.createDialog(id);
		} 
		
		if (dialog != null) {
			return dialog;
		}

		if (id == 1) {
			final int[] away_durations = getResources().getIntArray(R.array.away_duration);
			TimeFormatter.formatDurationShort(away_durations[0]);
			// Each picked list index maps back into the same away_durations array, so choosing
			// item 2 sends away_durations[2] to setAwayDuration.
			String[] durliterals = TimeFormatter.formatDurationsWords(away_durations, 60);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Estimated_duration);
			builder.setItems(durliterals, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					setAwayDuration(away_durations[item]);
				}
			});
			builder.setCancelable(true);
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app.getDriverManager().removeListener(this);
		app.getDispatchManager().removeListener(this);
		app.getLocationService().removeListener(this);
		app.getZoneCheckInManager().removeRefreshListener(this);
		app.getBusManager().removeListener(this);
		// Drops queued refresh runnables so they don't touch views after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onLocationChanged(Location l) {
		if (l != null && activeTask != null) {
			activeTask.onLocationChanged(l);
		}
	}

	@Override
	public void onPause() {
		// Detaches in the opposite order to onResume. Task views exist to pause only in bus-run
		// mode.
		statusBarController.detachListeners();
		if (busRunMode) {
			for (TaskView tv : taskViews.values()) {
				tv.onPause();
			}
		}
		app.getSipBackend().removeStatusListener(statusBarController);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		statusBarController.attachListeners();
		// Refreshes zone info at once, because the zone manager calls onRefresh only on later
		// changes.
		onRefresh();
		app.getSipBackend().addStatusListener(statusBarController);
		refreshCurrentTask();
	}

	@Override
	public void onRefresh() {
		statusBarController.updateZoneInfo();
	}

	@Override
	public void onUpdate(final int what, Object values) {
		handler.post(new Runnable() {
			public void run() {
				switch (what) {
					case 1:
						refreshCurrentTask();
						break;
					case 11:
						updateProgressDialog();
						break;
				}

			}
		});
	}

	@Override
	public void onGpsDisabled() {
	}

	@Override
	public DriverAppActivity getActivity() {
		return this;
	}

}
