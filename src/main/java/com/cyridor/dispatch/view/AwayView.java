/*
 * Task view for an away entry in the driver's shift queue. refreshTask shows the return time and
 * reports the driver as away only when the entry's state is 1. The finished button requests status
 * 2 for the first queue entry, but only when that entry is of type 2; the other TaskView methods
 * do nothing.
 */
package com.cyridor.dispatch.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyridor.dispatch.x.R;

import app.util2.TimeFormatter;

import model.JobQueue;

import app.dispatch.ui.NavigationLauncher;
import tasks.TaskView;

public class AwayView extends FrameLayout implements TaskView {

    NavigationLauncher controller;

    @Override
    public View asView() {
        return this;
    }

    public AwayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_task_away, this);

        if (isInEditMode()) {
            return;
        }

    }

    @Override
    public boolean refreshTask(JobQueue.QueueEntry ev) {

        // Expects an AwayEntry; any other entry type fails the cast.
        JobQueue.AwayEntry event = (JobQueue.AwayEntry) ev;
        long returnTime = event.until;

        ((TextView) findViewById(R.id.away_return_time_text))
                .setText(TimeFormatter.formatDateTime(returnTime));

        // State 1 means away, and it is returned as the task's started result.
        boolean isAway = event.state == 1;

        return isAway;
    }

    @Override
    public void onLocationChanged(Location l) {

    }

    @Override
    public void bind(NavigationLauncher launcher) {
        controller = launcher;
        ((Button) findViewById(R.id.finished_button))
                .setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the current shift queue at click time rather than the entry passed to
                // refreshTask.
                JobQueue mq = controller.getDriverApp().getDriverManager().getShiftState();

                // Checks that the queue is not empty and that its first entry is type 2 before
                // casting; otherwise the tap does nothing.
                if (!mq.entries.isEmpty() && mq.entries.get(0).type == 2) {
                    JobQueue.AwayEntry away = (JobQueue.AwayEntry) mq.entries.get(0);

                    controller.getDriverApp().getDriverManager()
                            .requestStatusChange(away.id, 2);
                }
            }
        });
    }

    @Override
    public Dialog createDialog(int id) {
        // No dialogs belong to this view, so every id gives null.
        return null;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles no activity results, so every request code goes back to the caller.
        return false;
    }

    public AwayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @Override
    public void onPause() {

    }
}
