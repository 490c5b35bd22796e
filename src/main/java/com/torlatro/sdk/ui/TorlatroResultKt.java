/*
 * Reads the SDK result extra from an Intent, or null when absent.
 */
package com.torlatro.sdk.ui;

import android.content.Intent;

import androidx.annotation.Keep;

public final class TorlatroResultKt {
    @Keep
    public static final TorlatroResult torlatroResult(Intent intent) {
        return (TorlatroResult) intent.getParcelableExtra("TorlatroSDKActivity::Result");
    }
}
