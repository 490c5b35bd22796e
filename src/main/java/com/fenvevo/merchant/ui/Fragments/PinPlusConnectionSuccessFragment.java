/*
 * Setup step shown once the reader is connected: the base status fragment renders the
 * success-tinted circle, the connected icon and text, and its single Next button hands control
 * back to the host activity. onCreate hides the close button, so Next is the only way forward
 * offered on this screen.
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

public class PinPlusConnectionSuccessFragment extends PinPlusSetupStatusFragment {

    /**
     * Argument key that onCreate reads to fill mFirmwareVersion.
     */
    public static final String EXTRA_FIRMWARE_VERSION = "firmware_version";

    /**
     * Stays null when the fragment was created without arguments or without the
     * EXTRA_FIRMWARE_VERSION key.
     */
    private String mFirmwareVersion;

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_next;
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.sumupColorSuccess);
        }
        return null;
    }

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_connected, null);
        }
        return ContextCompat.getDrawable(getContext(), R.drawable.sumup_setup_success);
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connected);
    }

    /**
     * The cast means this fragment must be hosted by PinPlusSetupActivity; any other host makes
     * the click throw ClassCastException.
     */
    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).onSetupSuccessful();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowCloseButton(false);

        Bundle extras = getArguments();
        if (extras != null) {
            mFirmwareVersion = extras.getString(EXTRA_FIRMWARE_VERSION);
        }
    }

}
