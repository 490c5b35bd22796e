/*
 * Shows the stops of the bus run behind the selected BusJob: a stop list, the bookings boarding
 * and leaving at the current stop, and a stop header coloured by lateness. refreshTask(QueueEntry)
 * stores the job; refreshTask() pulls BusBookings from the BusManager, fills the stop list and
 * resolves the current stop through nextStop or refresh. The stop is tracked by currentStopSeq (-1
 * for none) together with the cached currentRun. While the view is visible, it listens to
 * BusManager updates, and a Handler runnable redraws the clock and lateness about once a second.
 * initialize must run before the view is shown, because every view field is set there.
 */
package com.cyridor.dispatch.view;

import app.adapters.BusChangeAdapter;
import app.adapters.BusChangeAdapter.BusChangeItem;
import app.adapters.BusStopAdapter;
import app.dispatch.ui.NavigationLauncher;
import tasks.TaskView;
import app.jobs.BusManager;
import app.jobs.BusManager.BusListener;
import app.jobs.SessionManager;
import app.util2.TimeFormatter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.Date;

import bus.Booking;
import bus.BusLineDetails;

import model.JobQueue;
import model.JobQueue.BusJob;

import schedule.BusBookings;
import schedule.BusRun;

public class BusRunView extends FrameLayout implements TaskView, BusListener {
	DriverApp driverApp;
	BusManager dispatcher;
	BusStopAdapter stopAdapter;
	BusChangeAdapter changeAdapter;

	/**
	 * -1 means no stop is chosen yet; refreshTask then calls nextStop, which lands on the first
	 * run with a non-negative sequence.
	 */
	int currentStopSeq = -1;
	/**
	 * Run id of the job last drawn, compared in refreshTask to reset the stop selection when the
	 * job changes.
	 */
	int lastTaskId = -1;
	BusRun currentRun;

	BusJob selectedTask;

	TextView stopNameView;
	TextView stopCodeView;
	TextView stopClockView;
	TextView curClockView;
	TextView lineNameView;

	View stopInfoView;

	Handler handler = new Handler();
	/**
	 * Runs about every 990 ms while the view is shown and stops rescheduling itself once isShown
	 * is false. Removing pending callbacks before posting keeps at most one copy queued, even when
	 * setVisibility has already posted one.
	 */
	Runnable refresher = new Runnable() {

		@Override
		public void run() {
			if (isShown()) {
				curClockView.setText(TimeFormatter.formatShortTime(new Date()));

				BusBookings bookings = selectedTask != null ? dispatcher.getBookings(selectedTask.runId) : null;
				if (bookings != null) {
					// Elapsed time since the bookings snapshot, in the same units as
					// bookings.timestamp. The header turns red once it exceeds the current stop's
					// time: timestamp 1000, server time 61000, stop.time 45000 gives delta 60000,
					// so red.
					long timeDelta = SessionManager.currentServerTime() - bookings.timestamp;
					stopAdapter.updateTime(timeDelta);
					if(currentRun != null) {
						stopInfoView.setBackgroundResource(timeDelta > currentRun.stop.time ? R.drawable.bg_item_vdark_rounded_ol_red : R.drawable.bg_item_vdark_rounded_ol_green);
					}
				}

				handler.removeCallbacks(refresher);
				handler.postDelayed(refresher, 990);
			}
		}
	};

	/**
	 * Rebuilds the change list and stop header from the latest bookings. The run lookup is skipped
	 * while currentRun already matches currentStopSeq, which is why onUpdate clears currentRun to
	 * force a fresh lookup from new bookings.
	 */
	private void refresh() {
		BusBookings bookings = null;
		if (selectedTask != null) {
			bookings = driverApp.getBusManager().getBookings(selectedTask.runId);
		}

		ArrayList<BusChangeItem> changeItems = new ArrayList<BusChangeItem>();
		if (bookings != null) {
			if (currentRun == null || currentRun.stop.sequence != currentStopSeq) {
				for (BusRun r : bookings.runs) {
					if (r.stop.sequence == currentStopSeq) {
						currentRun = r;
						break;
					}
				}
			}
		}

		String stopNum = "";
		String stopCode = "";
		String clock = "";
		if (bookings != null && currentRun != null) {
			// Boarding bookings are added as type 0 and alighting bookings as type 1. Ids missing
			// from bookingsById are skipped, so the list can be shorter than the id lists.
			for (Long bookingId : currentRun.inBookingIds) {
				Booking book = bookings.bookingsById.get(bookingId);
				if (book != null) {
					changeItems.add(new BusChangeItem(0, book, getContext()));
				}
			}
			for (Long bookingId : currentRun.outBookingIds) {
				Booking book = bookings.bookingsById.get(bookingId);
				if (book != null) {
					changeItems.add(new BusChangeItem(1, book, getContext()));
				}
			}

			if(currentRun.jobInfo != null) {
				stopCode = currentRun.jobInfo.stopCode;
				stopNum = currentRun.jobInfo.stopName;
			}

			clock = currentRun.clock;
			
			long timeDelta = SessionManager.currentServerTime() - bookings.timestamp;
			stopInfoView.setBackgroundResource(timeDelta > currentRun.stop.time ? R.drawable.bg_item_vdark_rounded_ol_red : R.drawable.bg_item_vdark_rounded_ol_green);
		}

		// With no bookings or no current run, the change list is emptied and the header fields get
		// empty strings.
		changeAdapter.setItems(changeItems);

		stopCodeView.setText(stopCode);
		stopNameView.setText(stopNum);
		stopClockView.setText(clock);

		stopAdapter.setSelectedIndex(currentStopSeq);

	}

	/**
	 * Takes the first run in list order whose sequence is above the current one, so with sequences
	 * [0, 2, 5] and current 2 it moves to 5. At the last stop nothing matches, the selection stays
	 * put, and the view is still redrawn.
	 */
	private void nextStop() {
		BusBookings bookings = selectedTask != null ? driverApp.getBusManager().getBookings(selectedTask.runId) : null;
		if (bookings == null) {
			return;
		}
		for (int i = 0; i < bookings.runs.size(); i++) {
			BusRun r = bookings.runs.get(i);
			if (r.stop.sequence > currentStopSeq) {
				currentStopSeq = r.stop.sequence;
				break;
			}
		}

		refresh();
	}

	/**
	 * Mirror of nextStop that scans from the end: with [0, 2, 5] and current 2 it moves to 0. At
	 * the first stop the selection stays put.
	 */
	private void prevStop() {
		BusBookings bookings = selectedTask != null ? driverApp.getBusManager().getBookings(selectedTask.runId) : null;
		if (bookings == null) {
			return;
		}
		for (int i = bookings.runs.size() - 1; i >= 0; i--) {
			BusRun r = bookings.runs.get(i);
			if (r.stop.sequence < currentStopSeq) {
				currentStopSeq = r.stop.sequence;
				break;
			}
		}
		refresh();
	}

	public BusRunView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BusRunView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_task_bus_run, this);

	}

	@Override
	public void bind(NavigationLauncher launcher) {
	}

	public void setFinishButtonVisible(boolean visible) {
		findViewById(R.id.view_busrun_finish).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Must run before setVisibility or refreshTask, since it sets dispatcher and every adapter and
	 * TextView they use. Both lists start with empty item lists, so they have adapters before any
	 * bookings arrive.
	 */
	public void initialize(final DriverApp driverApp) {
		this.driverApp = driverApp;
		dispatcher = driverApp.getBusManager();
		stopAdapter = new BusStopAdapter(getContext());
		ListView stopList = (ListView) findViewById(R.id.pane_busrun_stoplist);
		stopList.setAdapter(stopAdapter);
		ArrayList<BusRun> busRuns = new ArrayList<BusRun>();
		stopAdapter.setStops(busRuns);

		stopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap jumps straight to that stop's sequence. The cached run is replaced in
				// refresh because the sequence no longer matches.
				BusRun run = stopAdapter.getStop(position);
				if (run != null) {
					currentStopSeq = run.stop.sequence;
					refresh();
				}
			}
		});

		changeAdapter = new BusChangeAdapter(getContext());
		ListView changeListView = (ListView) findViewById(R.id.view_busrun_stopchange);
		changeListView.setAdapter(changeAdapter);
		ArrayList<BusChangeItem> changeItems = new ArrayList<BusChangeAdapter.BusChangeItem>();
		changeAdapter.setItems(changeItems);

		findViewById(R.id.view_busrun_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStop();
			}
		});
		findViewById(R.id.view_busrun_prev).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prevStop();
			}
		});
		findViewById(R.id.view_busrun_finish).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		stopCodeView = (TextView) findViewById(R.id.view_busrun_stop_name);
		stopNameView = (TextView) findViewById(R.id.view_busrun_stop_num);
		stopClockView = (TextView) findViewById(R.id.view_busrun_stop_clock);
		curClockView = (TextView) findViewById(R.id.view_busrun_cur_clock);
		lineNameView = (TextView) findViewById(R.id.view_busrun_linename);
		stopInfoView = findViewById(R.id.view_busrun_stop_info);
	}

	@Override
	public View asView() {
		return this;
	}

	@Override
	public boolean refreshTask(JobQueue.QueueEntry item) {
		// Any queue entry that is not a BusJob throws ClassCastException here. This always reports
		// acceptance and does not redraw; refreshTask does that.
		selectedTask = (BusJob) item;
		return true;
	}

	/**
	 * Without bookings or a pickup, the stop list is emptied and the line name shows the loading
	 * text. refresh still runs, so the change list and header follow whatever bookings are
	 * present.
	 */
	public void refreshTask() {

		if (selectedTask == null) {
			return;
		}

		BusBookings bookings = dispatcher.getBookings(selectedTask.runId);

		if (bookings != null && bookings.pickup != null) {

			BusLineDetails line = dispatcher.getLineDetails(bookings.pickup.lineId);
			if (line != null) {
				lineNameView.setText(line.name);
			} else {
				// Line details may not be loaded yet; a later onUpdate calls refreshTask again and
				// replaces this text.
				lineNameView.setText(driverApp.getText(R.string.Loading_ppp));
			}

			stopAdapter.setStops(bookings.runs);
			long timeDelta = SessionManager.currentServerTime() - bookings.timestamp;
			stopAdapter.updateTime(timeDelta);

			// a different task resets the stop selection
			if (lastTaskId != selectedTask.runId) {
				lastTaskId = selectedTask.runId;
				currentStopSeq = -1;
				currentRun = null;
			}
			// A new job, or one that never had a stop, starts at the first stop; otherwise the
			// user's chosen stop is kept and just redrawn.
			if (currentStopSeq == -1) {
				nextStop();
			} else {
				refresh();
			}
			curClockView.setText(TimeFormatter.formatShortTime(new Date()));

			return;
		}

		stopAdapter.setStops(new ArrayList<BusRun>());
		lineNameView.setText(driverApp.getText(R.string.Loading_ppp));
		refresh();
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public Dialog createDialog(int id) {
		return null;
	}

	/**
	 * Unregisters and cancels the ticking refresher so neither keeps calling into a detached view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (dispatcher != null) {
			dispatcher.removeListener(this);
		}
		handler.removeCallbacks(refresher);
	}

	/**
	 * Always unregisters first, so that repeated VISIBLE calls leave a single registration and a
	 * single pending refresher. Becoming visible redraws immediately and then starts the periodic
	 * tick. Before initialize, dispatcher is null and nothing happens.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (dispatcher != null) {
			dispatcher.removeListener(this);
			handler.removeCallbacks(refresher);
			if (visibility == VISIBLE) {
				dispatcher.addListener(this);
				refreshTask();
				handler.postDelayed(refresher, 990);
			}
		}
	}

	@Override
	public void onUpdate(int state) {
		// Only states 2, 3 and 4 trigger a redraw; other states are ignored here.
		if (state == 2 || state == 3 || state == 4) {
			currentRun = null;
			refreshTask();
		}
	}
}
