package com.cyridor.dispatch.activity;

import android.os.Bundle;
import android.widget.ListView;

import app.adapters.SipCallAdapter;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

/**
 * The SIP calls in progress (opened when a call starts or comes in): one row per call, kept up to
 * date with the phone's call events while the screen is shown.
 */
public class SipCallActivity extends DriverAppActivity {
    private SipCallAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new SipCallAdapter(this, ((DriverApp) getApplication()).getSipBackend());
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.register();
    }

    @Override
    protected void onPause() {
        adapter.unregister();
        super.onPause();
    }
}
