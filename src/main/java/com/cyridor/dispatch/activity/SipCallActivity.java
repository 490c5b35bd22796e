package com.cyridor.dispatch.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.dispatch.sip.SipCall;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

/**
 * The SIP calls in progress (opened when a call starts or comes in): one line per call.
 */
public class SipCallActivity extends DriverAppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        DriverApp app = (DriverApp) getApplication();
        if (app.getSipBackend() != null) {
            for (SipCall call : app.getSipBackend().getCalls()) {
                TextView line = new TextView(this);
                line.setText(String.valueOf(call));
                list.addView(line);
            }
        }
        setContentView(list);
    }
}
