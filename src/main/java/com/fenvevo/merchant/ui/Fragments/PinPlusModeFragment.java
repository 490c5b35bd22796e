/*
 * Prompt screen for the current connection mode with no image background; its OK button starts the
 * connection through the generic connect base.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.readerlib.model.ConnectionMode;

public class PinPlusModeFragment extends PinPlusGenericConnectFragment {

    @Override
    protected Drawable getStatusImageBackground() {
        return null;
    }

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // CABLE selects the cable drawable and text; any other mode, not only Bluetooth, gets
            // the bt variants.
            return ContextCompat.getDrawable(getContext(), getConnectionMode() == ConnectionMode.CABLE ? R.drawable.pp_setup_mode_cable : R.drawable.pp_setup_mode_bt);
        }
        return ContextCompat.getDrawable(getContext(), getConnectionMode() == ConnectionMode.CABLE ? R.drawable.pp_setup_mode_cable : R.drawable.pp_setup_mode_bt);
    }

    @Override
    protected String getStatusText() {
        return getConnectionMode() == ConnectionMode.CABLE ? getString(R.string.sumup_pp_setup_mode_to_cable) : getString(R.string.sumup_pp_setup_mode_to_bt);
    }
}
