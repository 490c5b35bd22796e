package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.fenvevo.merchant.R;

/** A wizard step that shows one status: an icon on a background and a text. */
public abstract class PinPlusSetupStatusFragment extends PinPlusSetupFragment {

    protected abstract Drawable getStatusImageBackground();

    protected abstract Drawable getStatusImageIcon();

    protected abstract String getStatusText();

    @Override
    protected View createInstructionView(ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_setup_status, container, false);
        ImageView image = view.findViewById(R.id.iv_status);
        image.setBackground(getStatusImageBackground());
        image.setImageDrawable(getStatusImageIcon());
        ((TextView) view.findViewById(R.id.tv_status)).setText(getStatusText());
        return view;
    }
}
