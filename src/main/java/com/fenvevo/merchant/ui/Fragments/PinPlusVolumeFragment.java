/*
 * Provides the volume-check prompt for PinPlusGenericConnectFragment: a status string, an icon,
 * and, only when the feature flag is on, a circle tinted with the error colour attribute.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

public class PinPlusVolumeFragment extends PinPlusGenericConnectFragment {
  @Override
  protected String getStatusText() {
    return getString(R.string.sumup_pp_setup_check_volume_1);
  }

  @Override
  protected Drawable getStatusImageIcon() {
    // The same flag chooses between the vector icon and the older drawable resource.
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_setup_volume, null);
    }

    return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_increase_volume);
  }

  @Override
  protected Drawable getStatusImageBackground() {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      return DrawableUtils.getColoredDrawable(getContext(),
          R.drawable.generic_circle, R.attr.sumupColorError);
    }

    // Without the flag no background drawable is supplied.
    return null;
  }
}
