/*
 * Lets the user pick a bus line from a spinner and lists that line's run times, marking the times
 * that have bookings. reloadRuns rebuilds the spinner from BusManager.getRuns(), and
 * updateSelectedRun follows the chosen line through the run entry, run stop and timetable to the
 * list rows built by populateRuns. setDispatcher must be called before the view is shown or
 * updated, since these methods use the dispatcher without a null check.
 */
package com.cyridor.dispatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import app.adapters.BusRunAdapter;
import app.adapters.BusRunAdapter.BusRunItem;
import app.jobs.BusManager;
import app.jobs.BusManager.BusLine;
import app.jobs.BusManager.BusListener;
import app.util2.TimeFormatter;

import com.cyridor.dispatch.x.R;

import java.util.ArrayList;

import bus.BookingLocation;
import bus.RunStop;
import bus.Timetable;
import bus.Timetable.RunTimes;

import schedule.BusRuns;
import schedule.BusRuns.RunEntry;

public class SelectBusRunView extends FrameLayout implements BusListener {

	public interface SelectionListener {
		public void onChanged();
	}

	Spinner lineSpinner;
	BusRunAdapter runAdapter;
	BusManager dispatcher;
	ListView runList;
	/**
	 * Parallel to the spinner items: position i holds the lineId shown at spinner position i.
	 * Lines with no BusLine are skipped, so positions need not match runs.entries.
	 */
	ArrayList<Integer> runIndices = new ArrayList<Integer>();

	SelectionListener listener;

	public SelectBusRunView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SelectBusRunView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_select_bus_run, this);

		if (isInEditMode()) {
			return;
		}

		lineSpinner = (Spinner) findViewById(R.id.act_select_busjob_line);
		lineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				updateSelectedRun();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		runList = (ListView) findViewById(R.id.view_select_br_runlist);

		runAdapter = new BusRunAdapter(context);

		runList.setAdapter(runAdapter);
	}

	public BusRunItem getItem(int i) {
		return runAdapter.getItemAt(i);
	}

	@Override
	public void onUpdate(int state) {
		reloadRuns();
	}

	/**
	 * The list is emptied first, so any failed lookup (entry, run stop or timetable) leaves it
	 * empty. When getRuns returns null the method returns before notifying the listener; otherwise
	 * the listener is notified even if nothing was found.
	 */
	public void updateSelectedRun() {
		BusRuns runs = dispatcher.getRuns();
		runAdapter.setItems(new ArrayList<BusRunItem>());
		if (runs == null) {
			return;
		}

		// getSelectedItemPosition returns -1 when nothing is selected, so it is clamped to 0.
		int spinnerIdx = Math.max(0, lineSpinner.getSelectedItemPosition());
		if (spinnerIdx < runIndices.size()) {
			BusRuns.RunEntry re = runs.findEntry(runIndices.get(spinnerIdx));
			if (re != null) {
				// The run stop is picked by the runs' selectedId, not by anything chosen in this
				// view.
				RunStop rs = re.runStops.get(runs.selectedId);
				if (rs != null) {
					Timetable tt = dispatcher.getTimetable(rs.timetableId);
					if (tt != null) {
						populateRuns(tt, rs, re.bookings);
					}
				}
			}
		}

		if (listener != null) {
			listener.onChanged();
		}
	}

	public void reloadRuns() {
		BusRuns runs = dispatcher.getRuns();
		if (runs == null) {
			return;
		}

		ArrayList<String> spinnerItems = new ArrayList<String>();
		runIndices.clear();
		for (RunEntry run : runs.entries) {
			BusLine line = dispatcher.getBusLine(run.lineId);
			if (line == null) {
				continue;
			}

			spinnerItems.add("#" + line.lineNumber + " " + line.lineName);
			runIndices.add(line.lineId);
		}

		// The selection is kept by position, then clamped to the new item count: a previous
		// position 5 with 3 items becomes 2, and with no items min gives -1, which max turns into
		// 0. updateSelectedRun is then called directly, so the list is refreshed even when the
		// spinner reports no new selection.
		int sel = Math.max(0, lineSpinner.getSelectedItemPosition());

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_bus_spinner, spinnerItems);
		lineSpinner.setAdapter(spinnerArrayAdapter);

		sel = Math.max(0, Math.min(runIndices.size() - 1, sel));
		lineSpinner.setSelection(sel);

		updateSelectedRun();
	}

	/**
	 * Builds one row per timetable time, where row i takes the booking whose stopSeq equals i,
	 * whose runNumber matches and whose total is positive. If several match, the last one in the
	 * list wins. Rows without a match carry null and show as inactive. Each time is divided by
	 * 1000 and cast to int before formatting.
	 */
	public void populateRuns(Timetable tt, RunStop runStop, ArrayList<BookingLocation> bookings) {
		ArrayList<BusRunItem> items = new ArrayList<BusRunItem>();

		RunTimes rt = tt.getRunTimes(runStop.runId);
		if (rt != null) {
			for (int i = 0; i < rt.times.size(); i++) {
				BookingLocation blfound = null;
				for (BookingLocation bl : bookings) {
					if (i == bl.stopSeq && bl.runNumber == runStop.runNumber) {
						if (bl.total > 0) {
							blfound = bl;
						}
					}
				}

				items.add(new BusRunItem(blfound, TimeFormatter.formatHourMinute((int) (rt.times.get(i) / 1000))));
			}
		}

		runAdapter.setItems(items);
	}

	public void setDispatcher(BusManager dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		if (dispatcher != null) {
			dispatcher.removeListener(this);
			if (visibility == VISIBLE) {
				dispatcher.addListener(this);
				reloadRuns();
			}
		}
	}

	public void setOnRunClickListener(AdapterView.OnItemClickListener l) {
		runList.setOnItemClickListener(l);
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
}
