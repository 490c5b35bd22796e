/*
 * Shows the alarm toggle for an AlarmController. After bind registers this view as a listener,
 * every controller event re-runs updateState. updateState shows the on-view when the controller's
 * active alarm has state 1 and the off-view otherwise, and shows the whole button only while the
 * controller reports online. A tap on the on-view cancels the alarm, a long press on the off-view
 * creates one, and detaching from the window unregisters the listener.
 */
package com.cyridor.dispatch.view;

import app.jobs.AlarmController;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cyridor.dispatch.x.R;

import model.Alarm;

public class AlarmButtonView extends FrameLayout implements AlarmController.AlarmListener {


    View alarmOnView;
    View alarmOffView;
    AlarmController alarmController;

    public AlarmButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {

        inflate(context, R.layout.view_alarm_button, this);
        if (isInEditMode()) {
            return;
        }

        alarmOnView = findViewById(R.id.view_alarm_on);
        alarmOffView = findViewById(R.id.view_alarm_off);

        alarmOnView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (alarmController != null) {
                    alarmController.cancelAlarm();
                }

            }
        });
        alarmOffView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (alarmController != null) {
                    alarmController.createAlarm();
                }
                // Returns false, so the long press is not marked as consumed.
                return false;
            }
        });
        // Both views start hidden until bind calls updateState.
        alarmOnView.setVisibility(View.GONE);
        alarmOffView.setVisibility(View.GONE);
    }

    /**
     * With no controller bound, the whole view is set GONE.
     */
    private void updateState() {
        boolean shouldShow = false;
        if (alarmController != null) {
            Alarm alarm = alarmController.findActiveAlarm();
            shouldShow = alarmController.isOnline();


            boolean active = alarm != null && alarm.state == 1;

            alarmOnView.setVisibility(active ? View.VISIBLE : View.GONE);
            alarmOffView.setVisibility(active ? View.GONE : View.VISIBLE);

        }
        this.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEvent(int what, Object args) {
        updateState();
    }


    /**
     * Registers before the first updateState, so no change between the two calls is missed.
     */
    public void bind(AlarmController controller) {

        alarmController = controller;
        controller.addListener(this);
        updateState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (alarmController != null) {
            alarmController.removeListener(this);
        }
    }

    @SuppressLint("NewApi")
    public AlarmButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
}
