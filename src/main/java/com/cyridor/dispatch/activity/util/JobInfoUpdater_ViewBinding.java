package com.cyridor.dispatch.activity.util;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyridor.app.common.components.fontawesome.TextAwesome;
import com.cyridor.dispatch.view.StopChangeView;
import com.cyridor.dispatch.x.R;

/**
 * Fills the JobInfoUpdater fields from the job detail layout by view id (what ButterKnife.bind looks up).
 */
public class JobInfoUpdater_ViewBinding implements Unbinder {
    private JobInfoUpdater target;

    public JobInfoUpdater_ViewBinding(JobInfoUpdater target, View source) {
        this.target = target;
        target.jobIdText = Utils.findOptionalViewAsType(source, R.id.detail_job_tv, "field 'jobIdText'", TextView.class);
        target.stateText = Utils.findOptionalViewAsType(source, R.id.detail_state_tv, "field 'stateText'", TextView.class);
        target.lateText = Utils.findOptionalViewAsType(source, R.id.detail_late_tv, "field 'lateText'", TextView.class);
        target.pickupTimeText = Utils.findOptionalViewAsType(source, R.id.detail_pickuptime_tv, "field 'pickupTimeText'", TextView.class);
        target.pickupDistanceText = Utils.findOptionalViewAsType(source, R.id.detail_pickup_distance_tv, "field 'pickupDistanceText'", TextView.class);
        target.fromText = Utils.findOptionalViewAsType(source, R.id.detail_from_tv, "field 'fromText'", TextView.class);
        target.toText = Utils.findOptionalViewAsType(source, R.id.detail_to_tv, "field 'toText'", TextView.class);
        target.infoText = Utils.findOptionalViewAsType(source, R.id.detail_notes_tv, "field 'infoText'", TextView.class);
        target.passengerText = Utils.findOptionalViewAsType(source, R.id.detail_passenger_tv, "field 'passengerText'", TextView.class);
        target.passengerCountText = Utils.findOptionalViewAsType(source, R.id.detail_passenger_count_tv, "field 'passengerCountText'", TextView.class);
        target.bagsCountText = Utils.findOptionalViewAsType(source, R.id.detail_bags_count_tv, "field 'bagsCountText'", TextView.class);
        target.wheelchairsCountDescriptionText = Utils.findOptionalViewAsType(source, R.id.detail_wheelchairs_count_title_tv, "field 'wheelchairsCountDescriptionText'", TextView.class);
        target.wheelchairsCountText = Utils.findOptionalViewAsType(source, R.id.detail_wheelchairs_count_tv, "field 'wheelchairsCountText'", TextView.class);
        target.assignedVehicleIdText = Utils.findOptionalViewAsType(source, R.id.detail_assigned_vehicle_id_tv, "field 'assignedVehicleIdText'", TextView.class);
        target.assignedCallsignText = Utils.findOptionalViewAsType(source, R.id.detail_assigned_callsign_tv, "field 'assignedCallsignText'", TextView.class);
        target.assignedDriverText = Utils.findOptionalViewAsType(source, R.id.detail_assigned_driver_tv, "field 'assignedDriverText'", TextView.class);
        target.routeDurationText = Utils.findOptionalViewAsType(source, R.id.detail_route_duration_tv, "field 'routeDurationText'", TextView.class);
        target.routeDistanceText = Utils.findOptionalViewAsType(source, R.id.detail_route_distance_tv, "field 'routeDistanceText'", TextView.class);
        target.fareText = Utils.findOptionalViewAsType(source, R.id.detail_fare_tv, "field 'fareText'", TextView.class);
        target.creatorText = Utils.findOptionalViewAsType(source, R.id.detail_creator_tv, "field 'creatorText'", TextView.class);
        target.createdText = Utils.findOptionalViewAsType(source, R.id.detail_creationtime_tv, "field 'createdText'", TextView.class);
        target.passengerPhoneText = Utils.findOptionalViewAsType(source, R.id.detail_passenger_phone_tv, "field 'passengerPhoneText'", TextView.class);
        target.payInstructionText = Utils.findOptionalViewAsType(source, R.id.detail_payment_instruction_tv, "field 'payInstructionText'", TextView.class);
        target.sourceImage = Utils.findOptionalViewAsType(source, R.id.detail_source_img, "field 'sourceImage'", ImageView.class);
        target.callPassengerBtn = Utils.findOptionalViewAsType(source, R.id.detail_call_btn, "field 'callPassengerBtn'", Button.class);
        target.viewAllPassengersButton = Utils.findOptionalViewAsType(source, R.id.detail_view_all_btn, "field 'viewAllPassengersButton'", Button.class);
        target.accountNameTextView = Utils.findOptionalViewAsType(source, R.id.detail_account_tv, "field 'accountNameTextView'", TextView.class);
        target.accountInfoTextView = Utils.findOptionalViewAsType(source, R.id.detail_account_info_tv, "field 'accountInfoTextView'", TextView.class);
        target.passengerPhoneView = Utils.findOptionalViewAsType(source, R.id.detail_passenger_phone_ll, "field 'passengerPhoneView'", View.class);
        target.payInstructionView = Utils.findOptionalViewAsType(source, R.id.detail_payment_instruction, "field 'payInstructionView'", View.class);
        target.infoView = Utils.findOptionalViewAsType(source, R.id.detail_notes_ll, "field 'infoView'", View.class);
        target.assignedVehicleView = Utils.findOptionalViewAsType(source, R.id.detail_driver_ll, "field 'assignedVehicleView'", View.class);
        target.fareView = Utils.findOptionalViewAsType(source, R.id.detail_fare_ll, "field 'fareView'", View.class);
        target.creationView = Utils.findOptionalViewAsType(source, R.id.detail_creation, "field 'creationView'", View.class);
        target.creatorView = Utils.findOptionalViewAsType(source, R.id.detail_creator_ll, "field 'creatorView'", View.class);
        target.accountInfoView = Utils.findOptionalViewAsType(source, R.id.detail_account_info_ll, "field 'accountInfoView'", View.class);
        target.accountView = Utils.findOptionalViewAsType(source, R.id.detail_account_ll, "field 'accountView'", View.class);
        target.fromChangeView = Utils.findOptionalViewAsType(source, R.id.detail_fromchanges_view, "field 'fromChangeView'", StopChangeView.class);
        target.toChangeView = Utils.findOptionalViewAsType(source, R.id.detail_tochanges_view, "field 'toChangeView'", StopChangeView.class);
        target.payWhenIcon = Utils.findOptionalViewAsType(source, R.id.detail_payment_icon, "field 'payWhenIcon'", TextAwesome.class);
    }

    @Override
    public void unbind() {
        JobInfoUpdater target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.jobIdText = null;
        target.stateText = null;
        target.lateText = null;
        target.pickupTimeText = null;
        target.pickupDistanceText = null;
        target.fromText = null;
        target.toText = null;
        target.infoText = null;
        target.passengerText = null;
        target.passengerCountText = null;
        target.bagsCountText = null;
        target.wheelchairsCountDescriptionText = null;
        target.wheelchairsCountText = null;
        target.assignedVehicleIdText = null;
        target.assignedCallsignText = null;
        target.assignedDriverText = null;
        target.routeDurationText = null;
        target.routeDistanceText = null;
        target.fareText = null;
        target.creatorText = null;
        target.createdText = null;
        target.passengerPhoneText = null;
        target.payInstructionText = null;
        target.sourceImage = null;
        target.callPassengerBtn = null;
        target.viewAllPassengersButton = null;
        target.accountNameTextView = null;
        target.accountInfoTextView = null;
        target.passengerPhoneView = null;
        target.payInstructionView = null;
        target.infoView = null;
        target.assignedVehicleView = null;
        target.fareView = null;
        target.creationView = null;
        target.creatorView = null;
        target.accountInfoView = null;
        target.accountView = null;
        target.fromChangeView = null;
        target.toChangeView = null;
        target.payWhenIcon = null;
    }
}
