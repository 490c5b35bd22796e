package com.fenvevo.merchant.api;

import android.content.Context;
import com.fenvevo.merchant.CoreState;

/** Where the driver app joins the merchant library: DriverApp.onCreate calls init once. */
public final class SumUpState {
    private SumUpState() {
    }

    public static void init(Context context) {
        CoreState.init(context, CoreState.defaultModule(context.getApplicationContext()));
    }
}
