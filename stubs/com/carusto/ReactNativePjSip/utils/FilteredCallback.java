package com.carusto.ReactNativePjSip.utils;

import android.content.Intent;

import com.carusto.ReactNativePjSip.PjSipModule;

/**
 * Stand-in for the react-native-pjsip module (PJSIP, not served): passes on only the events of
 * one action.
 */
public class FilteredCallback implements PjSipModule.Callback {
    private final String action;
    private final PjSipModule.Callback target;

    public FilteredCallback(String action, PjSipModule.Callback target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onEvent(Intent intent) {
        if (action.equals(intent.getAction())) {
            target.onEvent(intent);
        }
    }
}
