/*
 * Final screen after a firmware upload was cancelled: an error-tinted circle with the setup-failed
 * icon, a cancellation message, and one Next button that finishes the host activity. onCreate
 * hides the close button, leaving Next as the only exit offered on screen.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

public class PinPlusFirmwareUploadCancelledFragment extends PinPlusSetupStatusFragment {

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_next;
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // The error colour and vector icon are used only under the feature flag; otherwise
            // there is no background and the legacy error drawable is shown.
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.sumupColorError);
        }
        return null;
    }

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_setup_failed, null);
        }
        return ContextCompat.getDrawable(getContext(), R.drawable.sumup_setup_error);
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_firmware_update_canceled);
    }

    @Override
    protected void handleLeftButtonClick() {
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);
    }

}
