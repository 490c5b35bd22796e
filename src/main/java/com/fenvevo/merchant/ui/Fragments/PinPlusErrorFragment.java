/*
 * Failure screen for a reader connection. It shows an error-tinted support icon and a message that
 * includes the support phone number from the injected UserModel. A secondary-styled left button
 * starts the support dial action through OSUtils, and a right Retry button restarts the connection
 * in the current mode. For a PINPLUS_GMX reader that is not a Lite model and is on cable, it also
 * adds a link asking the host activity to switch the connection mode.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

public class PinPlusErrorFragment extends PinPlusSetupStatusFragment {

    /**
     * Filled in onCreate through CoreState's injector; getStatusText reads it, so the status text
     * must not be built before onCreate has run.
     */
    @Inject
    UserModel mUserModel;

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_secondary;
    }

    @Override
    protected int getLeftButtonText() {
        return SetupFragment.getPhoneButtonTextOrDisable(getActivity());
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_btn_retry;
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
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_support, null);
        }
        return ContextCompat.getDrawable(getContext(), R.drawable.sumup_setup_support);
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connection_failed, mUserModel.getUserVisibleSupportPhoneNumber());
    }

    @Override
    protected void handleLeftButtonClick() {
        OSUtils.startIntentDialSupportAction(getActivity());
    }

    @Override
    protected void handleRightButtonClick() {
        // The reset runs first, so attemptConnection starts with the base class counter already
        // cleared.
        resetFragmentCounter();
        attemptConnection(getConnectionMode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs after super.onCreate and before any view is built, which keeps mUserModel
        // set by the time getStatusText is called.
        CoreState.Instance().inject(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final PinPlusSetupActivity thisActivity = (PinPlusSetupActivity) getActivity();

        // All three conditions must hold: a PINPLUS_GMX reader, a host reporting isNotPinPlusLite,
        // and a CABLE connection; otherwise the base view is returned untouched.
        if (getReaderType() == ReaderType.PINPLUS_GMX
            && thisActivity.isNotPinPlusLite()
            && getConnectionMode() == ConnectionMode.CABLE) {

            final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Passing the root attaches the inflated button to the base view, which therefore must
            // be a ViewGroup; the switch_mode lookup below depends on that attachment.
            layoutInflater.inflate(R.layout.button_switch_mode, (ViewGroup) view);

            TextView switchMode = (TextView) view.findViewById(R.id.switch_mode);
            switchMode.setText(R.string.sumup_pp_setup_try_bluetooth);

            switchMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thisActivity.switchGmxConnectionMode();
                }
            });
        }

        return view;
    }
}
