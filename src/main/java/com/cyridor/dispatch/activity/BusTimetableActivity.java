package com.cyridor.dispatch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cyridor.dispatch.view.SelectBusRunView;
import com.cyridor.driver.app.DriverApp;

/**
 * The bus lines' timetable tab: pick a line, see its run's times and the bookings at each stop
 * (SelectBusRunView), following the bus manager's updates while shown.
 */
public class BusTimetableActivity extends Activity {
    private SelectBusRunView timetable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timetable = new SelectBusRunView(this, null);
        timetable.setDispatcher(((DriverApp) getApplication()).getBusManager());
        setContentView(timetable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        timetable.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        timetable.setVisibility(View.GONE);
        super.onPause();
    }
}
