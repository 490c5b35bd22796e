package com.cyridor.dispatch.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import keymap.KeyAction;

/**
 * Shows what a pressed key of a Bluetooth remote does: its key code and the actions the session's
 * key map gives it (the settings' "Bluetooth keys").
 */
public class BluetoothKeysActivity extends DriverAppActivity {
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("…");
        setContentView(text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        StringBuilder shown = new StringBuilder(KeyEvent.keyCodeToString(keyCode));
        for (KeyAction action : ((DriverApp) getApplication()).getSessionManager().getKeyMap().getActions(keyCode, event)) {
            shown.append('\n').append(action.name());
        }
        text.setText(shown);
        return true;
    }
}
