/*
 * Connects the fragment's seven annotated TextViews to views in the inflated layout by id, and
 * clears them again. The constructor assigns each field and fails if a view is missing or of
 * another type. unbind nulls the same seven fields and drops the stored target.
 */
package com.cyridor.driver.app.quanetro.activity.components;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;

import butterknife.internal.Utils;

public class QuanetroStatusInfoFragment_ViewBinding implements Unbinder {
    private QuanetroStatusInfoFragment target;

    public QuanetroStatusInfoFragment_ViewBinding(QuanetroStatusInfoFragment target, View source) {
        this.target = target;

        // Each lookup carries the field name, which appears in its failure message.
        target.textPauseTime = Utils.findRequiredViewAsType(source, R.id.fragment_quanetro_status_info_pause_time, "field 'textPauseTime'", TextView.class);
        target.textWaitTime = Utils.findRequiredViewAsType(source, R.id.fragment_quanetro_status_info_wait_time, "field 'textWaitTime'", TextView.class);
        target.textPauseDistance = Utils.findRequiredViewAsType(source, R.id.fragment_quanetro_status_info_pause_distance, "field 'textPauseDistance'", TextView.class);
        target.textDistanceCharge = Utils.findRequiredViewAsType(source, R.id.fragment_quanetro_status_info_distance_charge, "field 'textDistanceCharge'", TextView.class);
        target.textWaitCharge = Utils.findRequiredViewAsType(source, R.id.fragment_quanetro_status_info_wait_charge, "field 'textWaitCharge'", TextView.class);
        target.textTrafficCharge = Utils.findRequiredViewAsType(source, R.id.fragment_quanetro_status_info_traffic_charge, "field 'textTrafficCharge'", TextView.class);
        target.textWaitingDistance = Utils.findRequiredViewAsType(source, R.id.fragment_quanetro_status_info_waiting_distance, "field 'textWaitingDistance'", TextView.class);
    }

    @Override
    public void unbind() {
        QuanetroStatusInfoFragment target = this.target;
        // A second unbind throws here; the fragment avoids that by nulling its unbinder right
        // after unbinding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textPauseTime = null;
        target.textWaitTime = null;
        target.textPauseDistance = null;
        target.textDistanceCharge = null;
        target.textWaitCharge = null;
        target.textTrafficCharge = null;
        target.textWaitingDistance = null;
    }
}
