package com.fenvevo.merchant.helpers;

import android.content.Context;

/** Bluetooth access for the reader setup; made by the injection scope with the application context. */
public class BluetoothHelper {
    private final Context mContext;

    public BluetoothHelper(Context context) {
        mContext = context;
    }
}
