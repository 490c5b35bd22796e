/*
 * Status screen shown while the reader connects, built on PinPlusSetupStatusFragment, which asks
 * these three overrides for its image background, icon and status text.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

public class PinPlusConnectCableFragment extends PinPlusSetupStatusFragment {

    @Override
    protected Drawable getStatusImageBackground() {
        // With the feature flag on, the icon sits on a generic circle tinted with the theme's
        // colorPrimary; with it off no background is returned, so the base class receives null.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary);
        }
        return null;
    }

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return ContextCompat.getDrawable(getContext(), R.drawable.sumup_setup_please_wait);
        }
        return ContextCompat.getDrawable(getContext(), R.drawable.sumup_setup_please_wait_legacy);
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_please_wait_connecting);
    }

}
