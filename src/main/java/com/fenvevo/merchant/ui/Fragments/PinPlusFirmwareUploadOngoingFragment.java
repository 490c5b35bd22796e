/*
 * Progress screen for a running firmware upload. It extends PinPlusSetupFragment directly and
 * builds its own instruction view with a circular progress bar, a status image and a text line.
 * Progress arrives as FirmwareFileLoadUpdateEvent on the CoreState event bus, which the fragment
 * listens to from onCreate to onDestroy; each event updates the bar and appends a remaining-time
 * line to the status text. The screen stays on while the fragment is resumed, and Cancel asks the
 * host activity for a confirmation dialog.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Views.CircleProgress;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ThemeUtils;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PinPlusFirmwareUploadOngoingFragment extends PinPlusSetupFragment {

    /**
     * The three views are set in createInstructionView and updated by onProgressUpdate on each
     * event.
     */
    private CircleProgress mCircleProgressView;
    private ImageView mStatusImageView;
    private TextView mStatusTextView;

    @Override
    protected View createInstructionView(ViewGroup parent) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_firmware_update_progress, parent, false);
        mStatusTextView = (TextView) view.findViewById(R.id.tv_status);
        mStatusImageView = (ImageView) view.findViewById(R.id.iv_status);
        mStatusTextView.setText(getString(R.string.sumup_pp_setup_text_firmware_update_ongoing));

        mCircleProgressView = (CircleProgress) view.findViewById(R.id.circle_progress);
        // The finished arc uses colorPrimary and the remaining arc uses colorPrimaryDark, both
        // resolved from the current theme.
        mCircleProgressView.setFinishedColor(ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimary, getContext()));
        mCircleProgressView.setUnfinishedColor(ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimaryDark, getContext()));

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mStatusImageView.setImageDrawable(DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary));
            // Under the feature flag the progress circle is stretched to fill its parent, which
            // must be a RelativeLayout for these params to apply.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mCircleProgressView.setLayoutParams(layoutParams);
        } else {
            mStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_firmware_update_bg));
        }

        return view;
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_secondary;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_cancel;
    }

    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).showConfirmCancelFWUpdateDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are delivered for the whole
        // fragment lifetime, including while it is paused.
        CoreState.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoreState.getBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which the view updates in this handler
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressUpdate(FirmwareFileLoadUpdateEvent results) {
        Objects.toString(results);

        // Integer division truncates: 150500 ms gives 150 s.
        long remainingSeconds = (results.getEstimatedRemainingTimeMs() / 1000);

        String remainingTime;

        // Progress 100 is checked first, so the installing text is shown even if time remains.
        // Above 60 s the minutes are rounded up by adding one: 150 s gives 2 + 1 = 3 minutes, and
        // 61 s gives 2. Anything up to 60 s, including 0, shows the one-minute text.
        if (results.getProgressPercent() == 100) {
            remainingTime = getString(R.string.sumup_pp_setup_firmware_update_installing);
        } else if (remainingSeconds > 60) {
            int remainingMinutes = (int) (remainingSeconds / 60) + 1;
            remainingTime = getString(R.string.sumup_pp_setup_firmware_update_minutes_remaining, remainingMinutes);
        } else {
            remainingTime = getString(R.string.sumup_pp_setup_firmware_update_one_minute_remaining);
        }

        mCircleProgressView.setProgress(results.getProgressPercent());
        mStatusTextView.setText(getString(R.string.sumup_pp_setup_text_firmware_update_ongoing) + "\n\n" + remainingTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keep-screen-on flag is added on resume and cleared in onPause, so it holds only
        // while this screen is in the foreground.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
