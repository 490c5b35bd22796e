/*
 * Screen shown when a firmware upload fails, offering Retry on the left and a secondary-styled
 * abort button on the right. Retry asks the host PinPlusSetupActivity to run the update again,
 * while abort finishes the activity outright. The close button is hidden in onCreate, so these two
 * buttons are the only choices on screen.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

public class PinPlusFirmwareUploadFailedFragment extends PinPlusSetupStatusFragment {

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_retry;
    }

    @Override
    protected int getRightButtonLayout() {
        return R.layout.button_setup_secondary;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_pp_btn_fw_abort;
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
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
        return getString(R.string.sumup_pp_setup_text_firmware_update_failed);
    }

    /**
     * The host must be PinPlusSetupActivity or the cast throws; retryUpdate starts the upload
     * again from there.
     */
    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).retryUpdate();
    }

    @Override
    protected void handleRightButtonClick() {
        // Abort ends the whole setup activity instead of returning to an earlier step.
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);
    }

}
