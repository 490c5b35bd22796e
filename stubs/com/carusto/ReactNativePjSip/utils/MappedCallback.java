package com.carusto.ReactNativePjSip.utils;

import android.content.Intent;

import com.carusto.ReactNativePjSip.PjSipModule;

/**
 * Stand-in for the react-native-pjsip module (PJSIP, not served): hands each event to the callback
 * mapped to its action.
 */
public class MappedCallback implements PjSipModule.Callback {
    public static class Mapping {
        final String action;
        final PjSipModule.Callback callback;

        Mapping(String action, PjSipModule.Callback callback) {
            this.action = action;
            this.callback = callback;
        }
    }

    private final Mapping[] mappings;

    public MappedCallback(Mapping[] mappings) {
        this.mappings = mappings;
    }

    public static Mapping map(String action, PjSipModule.Callback callback) {
        return new Mapping(action, callback);
    }

    @Override
    public void onEvent(Intent intent) {
        for (Mapping mapping : mappings) {
            if (mapping.action.equals(intent.getAction())) {
                mapping.callback.onEvent(intent);
            }
        }
    }
}
