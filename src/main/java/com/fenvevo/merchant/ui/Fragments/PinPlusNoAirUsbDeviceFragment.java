/*
 * Warning screen whose text is the no-Air-USB-device message, with a warning-tinted circle and
 * vector icon under the feature flag and the legacy warning drawable otherwise. The generic
 * connect base supplies an OK button that starts a connection attempt, and onCreateView adds a
 * close button to the base view.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

public class PinPlusNoAirUsbDeviceFragment extends PinPlusGenericConnectFragment {

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.sumupColorWarning);
        }
        return null;
    }

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_warning, null);
        }
        return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_warning);
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_no_air_usb_device);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);

        // Inflating with the base view as root attaches the close button to it, which needs that
        // view to be a ViewGroup; the cast throws otherwise.
        layoutInflater.inflate(R.layout.button_close, (ViewGroup) view);

        return view;
    }

}
