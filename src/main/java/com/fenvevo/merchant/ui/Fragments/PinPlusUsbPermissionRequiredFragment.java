/*
 * Supplies the USB-permission prompt that PinPlusGenericConnectFragment displays. It gives a
 * status string, a warning icon and, only with the feature flag on, a circle tinted with the
 * warning colour attribute. It also appends a close button to the base layout.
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

public class PinPlusUsbPermissionRequiredFragment extends PinPlusGenericConnectFragment {
  @Override
  protected String getStatusText() {
    return getString(R.string.sumup_grant_usb_permission);
  }

  @Override
  protected Drawable getStatusImageIcon() {
    // The flag picks a vector drawable built without a theme; otherwise the older drawable
    // resource is loaded.
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_warning, null);
    }

    return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_warning);
  }

  @Override
  protected Drawable getStatusImageBackground() {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      return DrawableUtils.getColoredDrawable(getContext(),
          R.drawable.generic_circle, R.attr.sumupColorWarning);
    }

    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
    // Inflating with a non-null root attaches the close button as the root's last child, so the
    // cast needs the base view to be a ViewGroup.
    layoutInflater.inflate(R.layout.button_close, (ViewGroup) view);

    return view;
  }
}
