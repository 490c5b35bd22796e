/*
 * Fills a job-detail layout from a Job. bindViews must run first: it binds the annotated view
 * fields, wires the call and view-all buttons, and stores the leg row views. After that, showJob
 * can run any number of times, each time overwriting texts and visibilities. The current job, the
 * cached account and the leg count are kept in fields. Two parts finish later. The creator's name
 * comes from the app's user info cache. Account details come from a DispatchApi request whose
 * AccountFetchCallback fills cachedAccount and calls showJob again. Both asynchronous paths
 * compare the job they were started for with the job field and drop their result if another job
 * has been shown since.
 */
package com.cyridor.dispatch.activity.util;

import app.jobs.UserInfoCache;
import analytics.FareQuoteFormatter;
import app.screens.ShiftDetailFragment;
import app.util2.TimeFormatter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyridor.app.common.components.fontawesome.TextAwesome;
import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;
import com.cyridor.dispatch.activity.JobOfferActivity;
import com.cyridor.dispatch.view.StopChangeView;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.PassengerChoiceListActivity;
import com.cyridor.driver.payment.PaymentChoices;

import java.util.ArrayList;
import java.util.List;

import model.AccountInfo;
import model.User;
import model.Job;
import model.Vehicle;

import util.FareQuoteHelper;
import util.JsonMapper;

import server.api.DispatchApi;

import geo.DistanceFormat;

public class JobInfoUpdater {
    /**
     * Job last passed to showJob, or null. The click listeners read it when clicked, and the async
     * callbacks compare against it to drop stale results.
     */
    Job job = null;

    DriverApp app;
    View rootView;
    DispatchApi accountLoader;
    /**
     * Account for the last account fetch whose id matched the shown job's account.
     * AccountFetchCallback writes it; showJob reads it, and clears it before each new fetch.
     */
    AccountInfo cachedAccount;

    /**
     * Leg count from the last showJob call. It is 1 when the job has no legs array.
     */
    int legCount = 0;

    @BindView(R.id.detail_job_tv)
    TextView jobIdText;
    @BindView(R.id.detail_state_tv)
    TextView stateText;
    @BindView(R.id.detail_late_tv)
    TextView lateText;
    @BindView(R.id.detail_pickuptime_tv)
    TextView pickupTimeText;
    @BindView(R.id.detail_pickup_distance_tv)
    TextView pickupDistanceText;
    @BindView(R.id.detail_from_tv)
    TextView fromText;
    @BindView(R.id.detail_to_tv)
    TextView toText;
    @BindView(R.id.detail_notes_tv)
    TextView infoText;
    @BindView(R.id.detail_passenger_tv)
    TextView passengerText;
    @BindView(R.id.detail_passenger_count_tv)
    TextView passengerCountText;
    @BindView(R.id.detail_bags_count_tv)
    TextView bagsCountText;
    @BindView(R.id.detail_wheelchairs_count_title_tv)
    TextView wheelchairsCountDescriptionText;
    @BindView(R.id.detail_wheelchairs_count_tv)
    TextView wheelchairsCountText;
    @BindView(R.id.detail_assigned_vehicle_id_tv)
    TextView assignedVehicleIdText;
    @BindView(R.id.detail_assigned_callsign_tv)
    TextView assignedCallsignText;
    @BindView(R.id.detail_assigned_driver_tv)
    TextView assignedDriverText;
    @BindView(R.id.detail_route_duration_tv)
    TextView routeDurationText;
    @BindView(R.id.detail_route_distance_tv)
    TextView routeDistanceText;
    @BindView(R.id.detail_fare_tv)
    TextView fareText;
    @BindView(R.id.detail_creator_tv)
    TextView creatorText;
    @BindView(R.id.detail_creationtime_tv)
    TextView createdText;

    @BindView(R.id.detail_passenger_phone_tv)
    TextView passengerPhoneText;
    @BindView(R.id.detail_payment_instruction_tv)
    TextView payInstructionText;

    @BindView(R.id.detail_source_img)
    ImageView sourceImage;
    @BindView(R.id.detail_call_btn)
    Button callPassengerBtn;
    @BindView(R.id.detail_view_all_btn)
    Button viewAllPassengersButton;
    @BindView(R.id.detail_account_tv)
    TextView accountNameTextView;
    @BindView(R.id.detail_account_info_tv)
    TextView accountInfoTextView;

    @BindView(R.id.detail_passenger_phone_ll)
    View passengerPhoneView;
    @BindView(R.id.detail_payment_instruction)
    View payInstructionView;

    @BindView(R.id.detail_notes_ll)
    View infoView;
    @BindView(R.id.detail_driver_ll)
    View assignedVehicleView;
    @BindView(R.id.detail_fare_ll)
    View fareView;
    @BindView(R.id.detail_creation)
    View creationView;
    @BindView(R.id.detail_creator_ll)
    View creatorView;
    @BindView(R.id.detail_account_info_ll)
    View accountInfoView;
    @BindView(R.id.detail_account_ll)
    View accountView;

    @BindView(R.id.detail_fromchanges_view)
    StopChangeView fromChangeView;
    @BindView(R.id.detail_tochanges_view)
    StopChangeView toChangeView;

    @BindView(R.id.detail_payment_icon)
    TextAwesome payWhenIcon;

    /**
     * Row views for intermediate legs, in order. showJob fills at most this many rows.
     */
    ArrayList<View> legViews;

    /**
     * Stays DISTANCE unless the constructor can read a mode from the driver config.
     */
    DriverAppConfig.DistanceDisplayMode distanceMode = DriverAppConfig.DistanceDisplayMode.DISTANCE;

    /**
     * Created in the constructor, so runnables posted to it run on the constructing thread's
     * Looper.
     */
    Handler handler;

    /**
     * Is false until showJob has seen a legs array with two or more entries.
     */
    public boolean hasMultipleLegs() {
        return legCount > 1;
    }

    public JobInfoUpdater(DriverApp app) {
        this.app = app;
        this.accountLoader = new DispatchApi(this.app.getNetworkManager());
        // Any exception from the config chain is printed and leaves the DISTANCE default in place.
        try {
            this.distanceMode = app.getSessionManager().getDriverAppConfig().features.auctions.pickup_distance_mode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler = new Handler();
    }

    /**
     * Appends up to three labelled lines to notes: flight and room from the "from" entry under
     * "nodes", and the driver text under "info". A line break is added only when notes is already
     * non-empty. For example, notes "" with flight "AB12" and room "5" gives "flight: AB12\nroom:
     * 5". notes must not be null, because its length is read.
     */
    private String appendLocationNotes(String notes, JsonObject2 job_notes) {
        JsonObject2 nodes_notes = job_notes.optObject("nodes");
        if (nodes_notes != null) {
            JsonObject2 node_notes = nodes_notes.optObject("from");
            if (node_notes != null) {
                String flightno = node_notes.optString("flight", null);
                if (flightno != null)
                    notes = notes + (notes.length() > 0 ? "\n" : "") + "flight: " + flightno;

                String roomno = node_notes.optString("room", null);
                if (roomno != null)
                    notes = notes + (notes.length() > 0 ? "\n" : "") + "room: " + roomno;
            }
        }

        JsonObject2 job_notes_info = job_notes.optObject("info");
        if (job_notes_info != null) {
            String driver_info = job_notes_info.optString("driver", null);
            if (driver_info != null) {
                notes = notes + (notes.length() > 0 ? "\n" : "") + "driver: " + driver_info;
            }
        }
        return notes;
    }

    /**
     * Shows the clients listed for one node of the route. Each index in the node's "ci" array
     * picks a client into on_clients, and each index in its "co" array picks one into off_clients.
     * For example, "ci" [0,2] with no "co" puts clients 0 and 2 into on_clients, and the view is
     * shown. Null nodes or clients, or any exception while reading them (such as an index past the
     * end of clients), leave the view hidden.
     */
    private void bindStopChanges(StopChangeView view, int node, JsonArray2 nodes, JsonArray2 clients) {
        boolean show = false;
        try {
            if (nodes != null && clients != null) {
                List<JsonObject2> on_clients = new ArrayList<>();
                List<JsonObject2> off_clients = new ArrayList<>();

                JsonObject2 node_json = nodes.getObject(node);
                JsonArray2 on_cidx = node_json.optArray("ci");
                for (int i = 0; on_cidx != null && i < on_cidx.length(); i++) {
                    int client_index = on_cidx.getInt(i);
                    JsonObject2 client = clients.getObject(client_index);
                    on_clients.add(client);
                }

                JsonArray2 off_cidx = node_json.optArray("co");
                for (int i = 0; off_cidx != null && i < off_cidx.length(); i++) {
                    int client_index = off_cidx.getInt(i);
                    JsonObject2 client = clients.getObject(client_index);
                    off_clients.add(client);
                }

                // The session's clPhone flag is passed along with the lists.
                view.setStops(on_clients, off_clients, this.app.getSessionManager().getSessionState().clPhone);

                show = !on_clients.isEmpty() || !off_clients.isEmpty();
            }
        } catch (Exception e) {
            // Stop changes stay hidden when the data can't be read
        }
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * Must be called before showJob or showPickupDistance, because both use the bound fields
     * without null checks on several views.
     */
    public void bindViews(View v, ArrayList<View> legViews) {
        rootView = v;
        this.legViews = legViews;
        ButterKnife.bind(this, v);
        if (this.callPassengerBtn != null)
            this.callPassengerBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The job is read at click time, so the button acts on whichever job is shown
                    // when tapped.
                    if (JobInfoUpdater.this.job != null && JobInfoUpdater.this.job.passenger != null) {
                        JobInfoUpdater.this.app.callClient(JobInfoUpdater.this.rootView.getContext(),
                                JobInfoUpdater.this.job.passenger.phone,
                                JobInfoUpdater.this.job.passenger.name,
                                JobInfoUpdater.this.job.id);
                    }
                }
            });
        if (this.viewAllPassengersButton != null)
            this.viewAllPassengersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (JobInfoUpdater.this.job == null)
                        return;
                    // The root view's context must be an Activity for this cast and startActivity
                    // to work.
                    Activity activity = (Activity) JobInfoUpdater.this.rootView.getContext();
                    activity.startActivity(PassengerChoiceListActivity.createIntent(activity, JobInfoUpdater.this.job.id));
                    FirebaseAnalytics.getInstance(activity).logEvent("ViewAllPassengers", null);
                }
            });

        // A distance of 0 hides the pickup distance text until a real distance is supplied.
        showPickupDistance(0);
    }

    /**
     * Any non-zero distance, including a negative one, makes the text visible. Exactly zero hides
     * it.
     */
    public void showPickupDistance(float dist) {
        this.pickupDistanceText.setText(FareQuoteHelper.formatPickupDistance(dist, this.distanceMode));
        this.pickupDistanceText.setVisibility(dist != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the texts are emptied. Visibilities of rows and buttons keep whatever the previous job
     * set.
     */
    public void clearTexts() {
        TextView[] textviews = new TextView[]{jobIdText, stateText, lateText, pickupTimeText, pickupDistanceText,
                fromText, toText, infoText, passengerText, passengerCountText, bagsCountText, wheelchairsCountText, assignedVehicleIdText, assignedCallsignText,
                assignedDriverText, routeDurationText, routeDistanceText, fareText, creatorText, createdText, passengerPhoneText, payInstructionText,
                accountNameTextView, accountInfoTextView};
        for (TextView tv : textviews)
            if (tv != null) tv.setText("");
    }

    /**
     * Writes every section of the layout for job. For a null job it only clears texts. The account
     * and creator sections may fill in later, after their lookups return.
     */
    public void showJob(Job job, Vehicle assigned_vehicle, boolean isAssigned) {
        // Stored before the null check, so a null job also becomes current, and pending callbacks
        // for the previous job are then discarded.
        this.job = job;
        DriverAppConfig config = app.getSessionManager().getDriverAppConfig();
        app.getSessionManager().getSessionState();

        if (this.job == null) {
            clearTexts();
            return;
        }

        if (this.jobIdText != null)
            this.jobIdText.setText("#" + Long.toString(this.job.id));

        if (this.stateText != null)
            this.stateText.setText(ShiftDetailFragment.jobStateText(this.job.state.code));

        if (this.lateText != null)
            this.lateText.setText("");

        this.fromText.setText(this.job.route.fromText);
        this.toText.setText(this.job.route.toText);

        if (this.sourceImage != null && this.job.origin != null)
            this.sourceImage.setImageResource(JobOfferActivity.getSourceIcon(this.job.origin.type));

        // With more than one client the single call button is swapped for the view-all button.
        boolean multiple_clients = FareQuoteHelper.getClients(job).size() > 1;
        if (this.callPassengerBtn != null)
            this.callPassengerBtn.setVisibility(multiple_clients ? View.GONE : View.VISIBLE);
        if (this.viewAllPassengersButton != null)
            this.viewAllPassengersButton.setVisibility(multiple_clients ? View.VISIBLE : View.GONE);

        // When there is no pickup time but a requested time exists, the requested time is added in
        // parentheses after the formatted pickup time.
        if (this.job.pickupTime == 0 && this.job.origin != null && this.job.origin.requestedTime > 0) {
            this.pickupTimeText.setText(TimeFormatter.formatDateTime(this.job.pickupTime) + " (" + TimeFormatter.formatDateTime(this.job.origin.requestedTime) + ")");
        } else
            this.pickupTimeText.setText(TimeFormatter.formatDateTime(this.job.pickupTime));

        // Customer account jobs may hide the passenger's name and phone number
        DriverAppConfig.CustomerAccountFeature customer_account_feature = config.features.customer_account;
        // An accountId of 0 means the name is always shown. For any other id, the customer_account
        // config decides.
        boolean show_passenger_name = this.job.origin.accountId != 0 ? customer_account_feature.show_passenger_name : true;
        String job_notes = this.job.info.text;

        this.passengerText.setText(show_passenger_name ? this.job.passenger.name : "");

        this.routeDurationText.setText(TimeFormatter.formatDurationShort(this.job.details.duration));

        this.routeDistanceText.setText(DistanceFormat.format(this.job.details.distance));
        this.routeDistanceText.setVisibility(this.job.details.distance > 0 ? View.VISIBLE : View.GONE);

        // The session's clPhone flag allows the number. For account jobs the config must allow it
        // too.
        boolean show_passenger_phone = this.app.getSessionManager().getSessionState().clPhone;

        if (this.job.origin.accountId != 0)
            show_passenger_phone = show_passenger_phone && customer_account_feature.show_passenger_phone;
        if (show_passenger_phone) {
            this.passengerPhoneText.setText(this.job.passenger.phone);

            this.passengerPhoneView.setVisibility(this.job.passenger.phone.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            this.passengerPhoneText.setText("");

            // Even when the number is hidden, the phone row stays visible if calling is possible
            // and the number is non-empty. When that row hides, the view-all button hides with it.
            boolean show_call_btn = (this.app.hasCallClientAction() || this.app.getSessionManager().getSessionState().clPhone) && this.job.passenger.phone.length() > 0;
            this.passengerPhoneView.setVisibility(show_call_btn ? View.VISIBLE : View.GONE);
            if (this.viewAllPassengersButton != null && !show_call_btn)
                this.viewAllPassengersButton.setVisibility(View.GONE);
        }

        JsonObject2 ext = this.job.getExtras();

        // Missing extras default to 1 passenger and 0 bags.
        this.passengerCountText.setText(Integer.toString(ext.optInt("passengers", 1)));

        this.bagsCountText.setText(Integer.toString(ext.optInt("bags", 0)));

        if (wheelchairsCountDescriptionText != null && wheelchairsCountText != null) {
            int wheelchairs_count = ext.optInt("wc", 0);

            // A missing or zero "wc" count hides both the wheelchair label and its count.
            if (wheelchairs_count > 0) {
                wheelchairsCountDescriptionText.setVisibility(View.VISIBLE);
                wheelchairsCountText.setVisibility(View.VISIBLE);
                wheelchairsCountText.setText(Integer.toString(wheelchairs_count));
            } else {
                wheelchairsCountDescriptionText.setVisibility(View.GONE);
                wheelchairsCountText.setVisibility(View.GONE);
            }
        }

        if (this.fareText != null && this.fareView != null) {
            boolean show_fare = false;
            String fare_text = "";
            // If this is a customer account type job.
            if (this.job.getBooking().paymentType == 10 && this.job.passenger.accountNumber != null && this.job.passenger.accountNumber.length() > 0) {
                boolean show_account_number = false;
                try {
                    show_account_number = config.features.customer_account.show_account_number;
                } catch (Exception e) {
                    e.printStackTrace();
                    show_account_number = true;
                }
                if (show_account_number) {
                    fare_text = this.fareText.getContext().getString(R.string.account) + ": " + this.job.passenger.accountNumber;
                    show_fare = true;
                }
            }

            // Test the payment setting for 'hide_fare'
            if (!PaymentChoices.getTypeSetting(this.app, this.job.getBooking().paymentType).hide_fare) {
                JsonObject2 fare_json = ext.optObject("fare");
                if (fare_json != null) {
                    FareQuote fq = JsonMapper.fromJson(fare_json, FareQuote.class);

                    DriverAppConfig.FeatureToggle price_estimate_toggle = config.features.toggles.get(DriverAppConfig.AppFeature.SHOW_PRICE_ESTIMATES);
                    // By operator precedence, the toggle gates only quotes of type 0 when the
                    // toggle is configured. For example, a type 1 quote is always shown, and a
                    // type 0 quote with no toggle entry is shown too.
                    boolean has_price_estimate_feature = fq.type == 0 && price_estimate_toggle != null ? price_estimate_toggle.enabled : true;

                    if (has_price_estimate_feature) {
                        // Puts the fare on a new line after the account number when both are
                        // present.
                        if (fare_text.length() > 0)
                            fare_text += "\n";
                        fare_text += FareQuoteFormatter.formatFare(fq, this.rootView.getContext());
                        show_fare = true;
                    }
                }
            }


            this.fareText.setText(fare_text);

            if (this.payWhenIcon != null) {
                // A non-zero icon makes the fare row visible even when fare_text is empty.
                int drawable_id = getPaymentIconRes(this.job.getBooking().paymentType);
                if (drawable_id != 0) {
                    this.payWhenIcon.setText(drawable_id);
                    show_fare = true;
                }
                this.payWhenIcon.setVisibility(drawable_id != 0 ? View.VISIBLE : View.GONE);
            }

            if (payInstructionView != null) {
                // Hidden first, so it shows only if some client carries an instruction of type 30
                // or 31. If several match, the last one across all clients sets the text.
                payInstructionView.setVisibility(View.GONE);
                ArrayList<PaymentInstruction> instructions = new ArrayList<>();
                for (JobClientInfo client : FareQuoteHelper.getClients(this.job)) {
                    if (client != null && client.pay_info != null && client.pay_info.instructions != null) {
                        for (PaymentInstruction pi : client.pay_info.instructions) {
                            if (pi == null)
                                continue;
                            switch (pi.type) {
                                case 30:
                                    payInstructionText.setText(R.string.payw_voucher_code);
                                    payInstructionView.setVisibility(View.VISIBLE);
                                    break;
                                case 31:
                                    payInstructionText.setText(R.string.payw_eticket_code);
                                    payInstructionView.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            // The fare row is visible if any of the account number, the fare quote or the payment
            // icon was set.
            this.fareView.setVisibility(show_fare ? View.VISIBLE : View.GONE);
        }

        if (creationView != null) {
            // The creation block starts hidden. It is shown when a created time exists or when the
            // creator's name arrives.
            creationView.setVisibility(View.GONE);

            if (this.createdText != null) {
                this.createdText.setVisibility(View.GONE);
                if (this.job.createdTime > 0) {
                    this.createdText.setText(TimeFormatter.formatDateTime(this.job.createdTime));
                    this.createdText.setVisibility(View.VISIBLE);
                    this.creationView.setVisibility(View.VISIBLE);
                }
            }

            if (this.creatorText != null && this.creatorView != null) {
                this.creatorView.setVisibility(View.GONE);
                // Skips the creator lookup when session flag 128 is set or no creator id is known.
                if (this.job.origin != null && this.job.origin.creatorId != 0
                        && !app.getSessionManager().getSessionState().hasFlag(128)) {
                    // Captured so the callback can tell whether a different job was shown while
                    // the lookup ran.
                    final Job requestedJob = this.job;
                    app.getUserInfoCache().getUserInfo(this.job.origin.creatorId, new UserInfoCache.UserInfoCallback() {
                        @Override
                        public void onUserInfo(User user) {
                            if (JobInfoUpdater.this.job != requestedJob)
                                return;
                            JobInfoUpdater.this.creatorText.setText(user.firstName + " " + user.lastName);
                            JobInfoUpdater.this.creatorView.setVisibility(View.VISIBLE);
                            JobInfoUpdater.this.creationView.setVisibility(View.VISIBLE);
                        }

                        // On failure the creator row stays hidden.
                        @Override
                        public void onFailed() {

                        }
                    });
                }
            }
        }

        if (this.accountView != null) {
            // The account block stays hidden while the account is being fetched, and for jobs with
            // no origin.
            this.accountView.setVisibility(View.GONE);

            if (this.job.origin != null) {
                // A cached account is used only if its id matches this job's account. Otherwise
                // the else branch fetches it.
                if (this.cachedAccount != null && this.cachedAccount.id == this.job.origin.accountId) {
                    JsonObject2 info_json = null;
                    try {
                        // Settings that are not valid JSON leave info_json null, so neither info
                        // line is added.
                        info_json = new JsonObject2(this.cachedAccount.settings);
                    } catch (JsonException e) {
                        e.printStackTrace();
                    }

                    // Session flag 1024 gates the general info text and the account name. The
                    // "Driver:" line is added regardless.
                    boolean can_show_account_info = this.app.getSessionManager().getSessionState().hasFlag(1024);
                    String info = null;
                    String driver_info = null;
                    if (info_json != null) {
                        info = info_json.optString("info", null);
                        driver_info = info_json.optString("info_driver", null);
                    }

                    // For example, info "Net 30" and info_driver "Gate B" give "Net 30\nDriver:
                    // Gate B" with the flag set, and "Driver: Gate B" without it.
                    String setup_account_info = "";
                    if (info != null && can_show_account_info)
                        setup_account_info += info;
                    if (driver_info != null) {
                        if (!setup_account_info.isEmpty())
                            setup_account_info += "\n";
                        setup_account_info += "Driver: " + driver_info;
                    }
                    if( !setup_account_info.isEmpty()) {
                        accountInfoView.setVisibility(View.VISIBLE);
                        accountInfoTextView.setText(setup_account_info);
                    } else
                        accountInfoView.setVisibility(View.GONE);

                    if (this.cachedAccount.name != null
                            && can_show_account_info
                            && customer_account_feature.show_account_number) {
                        accountNameTextView.setVisibility(View.VISIBLE);
                        accountNameTextView.setText(this.cachedAccount.name);
                    } else
                        accountNameTextView.setVisibility(View.GONE);

                    this.accountView.setVisibility(View.VISIBLE);
                } else {

                    // Cleared before the request, so AccountFetchCallback's non-null check only
                    // passes once the matching account has arrived. Its rerun of showJob then
                    // takes the branch above.
                    this.cachedAccount = null;
                    if (this.job.origin.accountId != 0)
                        this.accountLoader.getAccount((int) this.job.origin.accountId, new AccountFetchCallback(this, this.job, assigned_vehicle, isAssigned));
                }
            }
        }

        // Uses the extras object for the location notes. Requires job.info.text to be non-null.
        String notes = this.appendLocationNotes(job_notes, ext);
        this.infoText.setText(notes);
        this.infoView.setVisibility(notes.length() > 0 ? View.VISIBLE : View.GONE);

        if (this.assignedVehicleView != null) {
            if (isAssigned) {
                this.assignedVehicleView.setVisibility(View.VISIBLE);

                User d = null;
                if (assigned_vehicle != null) {
                    this.assignedVehicleIdText.setVisibility(View.VISIBLE);
                    this.assignedCallsignText.setVisibility(View.VISIBLE);

                    assignedVehicleIdText.setText("#" + assigned_vehicle.number);
                    assignedCallsignText.setText(assigned_vehicle.callsign);

                    d = assigned_vehicle.driver;
                } else {
                    this.assignedVehicleIdText.setVisibility(View.GONE);
                    this.assignedCallsignText.setVisibility(View.GONE);
                }
                // Shows "no one" when the job is assigned but there is no vehicle or the vehicle
                // has no driver.
                assignedDriverText.setText(d != null ? (d.firstName + " " + d.lastName) : "no one");
            } else
                this.assignedVehicleView.setVisibility(View.GONE);
        }

        // Reset on every call, so a job without a legs array reports a single leg.
        this.legCount = 1;
        if (this.legViews != null && this.fromChangeView != null && this.toChangeView != null) {
            // Every leg row and both end-stop views start hidden, so rows left over from a
            // previous job with more legs do not linger.
            for (View leg : this.legViews)
                leg.setVisibility(View.GONE);
            fromChangeView.setVisibility(View.GONE);
            toChangeView.setVisibility(View.GONE);

            JsonObject2 json = this.job.details.legs;
            if (json != null) {
                JsonArray2 legs = json.optArray("legs");
                JsonArray2 nodes = this.job.details.legs.optArray("nodes");
                JsonArray2 clients = ext.optArray("clients");
                if (legs != null) {
                    this.legCount = legs.length();

                    // The last leg gets no row. For example, with 3 legs and 5 rows, rows 0 and 1
                    // are filled and rows 2 to 4 stay hidden.
                    for (int i = 0; i < legs.length() - 1 && i < this.legViews.size(); i++) {
                        try {
                            JsonObject2 leg = legs.getObject(i);
                            View legview = this.legViews.get(i);

                            legview.setVisibility(View.VISIBLE);

                            TextView toView = (TextView) legview.findViewById(R.id.item_leg_to_text);
                            TextView durationView = (TextView) legview.findViewById(R.id.item_leg_duration_tv);
                            TextView distanceView = (TextView) legview.findViewById(R.id.item_leg_distance_tv);

                            toView.setText(leg.getString("to_text"));
                            durationView.setText(TimeFormatter.formatDurationShort(leg.optInt("edur", 0)));
                            distanceView.setText(DistanceFormat.format(leg.optDouble("dist", 0)));

                            // Row i shows the stop changes of node i+1, the node at the end of leg
                            // i.
                            bindStopChanges((StopChangeView) legview.findViewById(R.id.stopchanges), i + 1, nodes, clients);
                        } catch (JsonException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (nodes != null) {
                    // The first node goes to the "from" view and the last node to the "to" view.
                    bindStopChanges(this.fromChangeView, 0, nodes, clients);
                    bindStopChanges(this.toChangeView, nodes.length() - 1, nodes, clients);
                }
            }
        }
    }

    /**
     * Returns the string resource of the icon glyph shown for payment types 10 and 20, or 0 for
     * any other type, which hides the icon.
     */
    private int getPaymentIconRes(int type) {
        switch (type) {
            case 10:
                //noinspection WrongConstant
                return R.string.fa_file_text_o;
            case 20:
                //noinspection WrongConstant
                return R.string.fa_credit_card;
        }
        return 0;
    }
}
