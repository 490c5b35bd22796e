/*
 * Waiting screen for a reader connection: the PinPlusSetupStatusFragment base asks these overrides
 * for the image background, the icon and the status line.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

public class PinPlusConnectFragment extends PinPlusSetupStatusFragment {

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary);
        }
        return null;
    }

    @Override
    protected Drawable getStatusImageIcon() {
        // The feature flag picks between the newer please-wait drawable and its legacy variant,
        // while the status text is the same connecting string either way.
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
