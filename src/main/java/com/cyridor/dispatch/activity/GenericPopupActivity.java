package com.cyridor.dispatch.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.cyridor.driver.app.context.DriverAppActivity;

/**
 * A notice shown over whatever screen is open (extra "message"), e.g. the session was lost or the
 * current job was taken away; it closes with OK.
 */
public class GenericPopupActivity extends DriverAppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
