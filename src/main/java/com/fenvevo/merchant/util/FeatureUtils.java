package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

/** Feature switches of the merchant account. */
public final class FeatureUtils {
    private FeatureUtils() {
    }

    public static boolean isFeatureEnabled(String feature) {
        UserModel user = CoreState.Instance().get(UserModel.class);
        return user != null && user.getEnabledFeatures().contains(feature);
    }
}
