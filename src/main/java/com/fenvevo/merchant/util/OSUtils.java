package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

/** Hand-offs to other apps. */
public final class OSUtils {
    private OSUtils() {
    }

    /** Opens the dialer with the merchant support number. */
    public static void startIntentDialSupportAction(Activity activity) {
        String number = CoreState.Instance().get(UserModel.class).getUserVisibleSupportPhoneNumber();
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
