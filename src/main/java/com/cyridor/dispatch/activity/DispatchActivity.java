package com.cyridor.dispatch.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;

import app.adapters.QueueJobAdapter;
import app.jobs.DispatchController;
import json.JsonObject2;
import model.Job;
import net.ResponseCallback;
import server.api.DispatchApi;

/**
 * Dispatcher mode (a driver with the dispatcher role): switch dispatching on or off, see the
 * company's jobs waiting for a vehicle, and assign one to a vehicle (by its id) or cancel it; book a
 * new job (CreateDispatchJobActivity) when the company lets its drivers add jobs.
 */
public class DispatchActivity extends Activity implements DispatchController.DispatchListener, ResponseCallback {
    /** Jobs of this dispatch state wait for a vehicle. */
    static final int WAITING = 0;
    private DriverApp app;
    private TextView status;
    private Button toggle;
    private QueueJobAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DriverApp) getApplication();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        root.addView(status);
        toggle = new Button(this);
        toggle.setOnClickListener(v -> {
            DispatchController dispatch = app.getDispatchController();
            if (dispatch.getState() == DispatchController.STATE_OFF) {
                dispatch.startDispatch();
            } else {
                dispatch.stopDispatch();
            }
            refresh();
        });
        root.addView(toggle);
        // booking a job for a customer, when the company lets its drivers add jobs ("driveraddjob")
        Button book = new Button(this);
        book.setText("New job");
        book.setVisibility(app.getSessionManager().getSessionState().addJobEnabled ? View.VISIBLE : View.GONE);
        book.setOnClickListener(v -> startActivity(new Intent(this, DriverApp.resolveClass(CreateDispatchJobActivity.class))));
        root.addView(book);
        ListView list = new ListView(this);
        adapter = new QueueJobAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> act(adapter.getJob(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.getDispatchController().addListener(this);
        refresh();
    }

    @Override
    protected void onPause() {
        app.getDispatchController().removeListener(this);
        super.onPause();
    }

    void refresh() {
        DispatchController dispatch = app.getDispatchController();
        int state = dispatch.getState();
        status.setText(getString(R.string.dispatch) + ": " + (state == DispatchController.STATE_ON ? "on"
                : state == DispatchController.STATE_WAITING ? "..." : "off"));
        toggle.setText(state == DispatchController.STATE_OFF ? "Start" : "Stop");
        adapter.setJobs(new ArrayList<Job>(dispatch.getJobsByType(WAITING)));
    }

    /** Assign the job to a vehicle, or cancel it. */
    void act(final Job job) {
        if (job == null) {
            return;
        }
        final EditText vehicle = new EditText(this);
        vehicle.setInputType(InputType.TYPE_CLASS_NUMBER);
        vehicle.setHint("Vehicle");
        final DispatchApi api = new DispatchApi(app.getNetworkManager());
        new AlertDialog.Builder(this)
                .setTitle(job.route.fromText)
                .setView(vehicle)
                .setPositiveButton("Assign", (d, w) -> {
                    try {
                        api.assignJob(job.id, Integer.parseInt(vehicle.getText().toString()), false, this, job);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, R.string.Error, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton("Cancel job", (d, w) ->
                        api.cancelJob(job.id, 0, false, app.getDriverManager().getLastRefreshTs(), this, job))
                .show();
    }

    @Override
    public void onUpdate(int e) {
        runOnUiThread(this::refresh);
    }

    @Override
    public void onResponse(String requestName, Object tag, JsonObject2 response) {
        app.getDispatchController().pollState();
        runOnUiThread(this::refresh);
    }

    @Override
    public int onError(String requestName, Object tag, int statusCode) {
        runOnUiThread(() -> Toast.makeText(this, getString(R.string.Error) + " " + statusCode, Toast.LENGTH_LONG).show());
        return statusCode;
    }
}
