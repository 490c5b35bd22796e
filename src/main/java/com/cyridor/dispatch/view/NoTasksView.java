/*
 * Placeholder task view shown when there is no task. It inflates a fixed layout and implements
 * every TaskView callback as a no-op. Its refreshTask returns false for any queue entry, so it
 * never takes one, whereas BusRunView takes every entry.
 */
package com.cyridor.dispatch.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cyridor.dispatch.x.R;

import app.dispatch.ui.NavigationLauncher;
import tasks.TaskView;

import model.JobQueue;

public class NoTasksView extends FrameLayout implements TaskView {
	public NoTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public NoTasksView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_task_none, this);

		if (isInEditMode()) {
			return;
		}
	}

	@Override
	public void bind(NavigationLauncher l) {
	}

	@Override
	public View asView() {
		return this;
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

	@Override
	public boolean refreshTask(JobQueue.QueueEntry item) {
		return false;
	}
}
