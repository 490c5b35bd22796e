/*
 * Shows one pending job offer full screen and lets the driver accept or decline it, using
 * on-screen buttons or mapped hardware keys. loadOffer finds the offer by the geo manager's last
 * launched index. It picks a layout by offer type and fills in the pickup, dropoff, passenger,
 * creator, info and tag sections, following the session's display flags. While the screen is
 * resumed, a handler tick runs every 333 ms and recalculates the countdown and waiting text; it
 * also calls updateViewState, which maps the offer state onto one of three panels and closes the
 * screen once the offer has expired and is done. onStart and onStop activate and deactivate the
 * offer index, and onCreate and onDestroy pair the listener registrations, the wake lock and the
 * keyguard lock. The nested TagAdapter and TagItem show the job's tags as wrapping chips in a
 * RecyclerView.
 */
package com.cyridor.dispatch.activity;

import app.jobs.JobOfferManager;
import app.jobs.SessionManager;
import app.jobs.UserInfoCache;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.job.offer.JobOfferExtra;
import com.cyridor.common.data.order.Source;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import app.util2.TimeFormatter;

import util.ErrorLog;
import util.FareQuoteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import json.JsonArray2;
import json.JsonObject2;

import keymap.KeyAction;

import location.DistanceCalculator;
import geo.DistanceFormat;
import gps.GpsSource;

import model.ActiveJob;
import model.Job;
import geo.GeoPoint2;
import model.OfferDisplayFlags;
import model.User;

import joboffer.JobOffer;

import app.offers.Offer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.tags.TagDisplayStyles;

import app.geofence.ZoneRegion;

/**
 * Receives GPS updates to refresh the pickup distance, and offer events from the geo manager to
 * close or refresh the screen; the matching listeners are removed in onDestroy.
 */
public class JobOfferActivity extends DriverAppActivity implements GpsSource.GpsListener, JobOfferManager.OfferListener {
    private static final Logger LOG = LoggerFactory.getLogger(JobOfferActivity.class);

    /**
     * Assigned from the application context at the start of onCreate; every other method
     * dereferences it, so no work may run before onCreate.
     */
    DriverApp driverApp;
    /**
     * The offer at offerIndex, replaced each time loadOffer runs; when the lookup returns null,
     * loadOffer finishes the activity before any view is filled.
     */
    Offer offer;
    /**
     * Holds the driver's latest position so that distanceToPickup can measure from it.
     */
    DistanceCalculator distanceCalc = new DistanceCalculator();
    /**
     * Acquired in onCreate and released in onDestroy.
     */
    PowerManager.WakeLock wl;
    /**
     * Keyguard lock disabled in onCreate so the offer can appear over the lock screen, and
     * re-enabled in onDestroy.
     */
    KeyguardManager.KeyguardLock kl;


    View optionLayout;
    View dismissLayout;
    View expiredView;
    RecyclerView tagsList;

    /**
     * onCreate calls loadOffer before it reads the configured mode, so the first pickup distance
     * is formatted with this default until the next location update.
     */
    DriverAppConfig.DistanceDisplayMode distanceMode = DriverAppConfig.DistanceDisplayMode.DISTANCE;

    /**
     * The geo manager index of the shown offer; it is the key for every accept, decline, activate,
     * deactivate and discard call.
     */
    int offerIndex = 0;
    ImageView sourceImage;
    TextView countdownText;
    TextView resultText;
    Handler h = new Handler();
    /**
     * Refreshes the countdown and waiting text about three times a second; removeCallbacks before
     * postDelayed keeps only one pending copy in the queue even if the tick was already posted.
     */
    Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateCountdown();
            updateCreatedText();
            h.removeCallbacks(this);
            h.postDelayed(this, 333);
        }
    };

    /**
     * Panels indexed by view state: 0 info, 1 submitting, 2 result. Starting currentState at -1
     * makes the first updateViewState call set every panel's visibility.
     */
    View[] stateViews = {null, null, null};
    int currentState = -1;


    /**
     * Does nothing unless the offer is still pending (state 0). A broadcast offer keeps the screen
     * open so the submitting and result panels can follow the outcome.
     */
    private void accept() {
        if (offer.getState() == 0) {
            driverApp.getGeoManager().acceptOffer(offerIndex);
            // offer type 2 is a broadcast offer
            if (offer.job.offerType != 2)
                finish();
        }
    }

    /**
     * A pending offer is declined and any later state is cancelled instead; the screen closes in
     * both cases, which is why the dismiss button uses this method too.
     */
    private void decline() {
        if (offer.getState() == 0) {
            driverApp.getGeoManager().declineOffer(offerIndex);
        } else {
            driverApp.getGeoManager().cancelOffer(offerIndex);
        }

        finish();
    }

    /**
     * Web and mobile sources get the mobile background; every other source value falls to the
     * default background.
     */
    public static int getOfferBackground(int source) {
        switch (Source.getSource(source)) {
            case web:
            case mobile:
                return R.drawable.bg_offer_mobile;
            default:
                return R.drawable.bg_offer;
        }
    }

    /**
     * Source values without a case of their own, dispatch among them, get the dispatch icon.
     */
    public static int getSourceIcon(int source) {
        switch (Source.getSource(source)) {
            case street:
                return R.drawable.street_src_inv;
            case web:
                return R.drawable.web_src_inv;
            case mobile:
                return R.drawable.mobile_src_inv;
            case reception:
                return R.drawable.reception_src_inv;
            default:
                return R.drawable.dispatch_src_inv;
        }
    }

    private void updateCountdown() {
        long now = SessionManager.currentServerTime();
        // Converted to double so that ceil rounds partial seconds up: 1500 ms left gives ceil(1.5)
        // = 2 s, and -400 ms gives ceil(-0.4) = 0.
        double remainingMillis = (offer.job.expiresAt - now);

        int remaining = (int) Math.ceil(remainingMillis / 1000);

        // States 3 and above always show zero, and a past expiry is clamped to zero rather than
        // going negative.
        remaining = Math.max(0, offer.getState() >= 3 ? 0 : remaining);

        // 75 s gives mins 1 and secs 15, shown as "01:15"; 5 s gives "00:05". Past 99 minutes the
        // minutes part simply grows to three digits.
        int mins = remaining / 60;
        int secs = remaining % 60;

        String text = String.format("%s:%s", (mins < 10 ? "0" : "") + mins, (secs < 10 ? "0" : "") + secs);

        countdownText.setText(text);
        // The countdown turns red for its last nine seconds, including zero.
        countdownText.setTextColor(getResources().getColor(remaining < 10 ? R.color.red_light : R.color.white));

        // Runs on every tick, so state changes and expiry are noticed within about 333 ms even
        // without an offer event.
        updateViewState();
    }

    private void hidePrice(OfferDisplayFlags flags) {
        this.findViewById(R.id.joboffer_price_layout).setVisibility(View.GONE);
    }

    /**
     * The title stays hidden unless at least one displayable tag is found. Tags come from the
     * active job's JSON when the dispatch manager knows the job, and otherwise from the offer's
     * own tag set; any failure is caught and only printed.
     */
    private void loadTags(final OfferDisplayFlags flags) {

        final View titleLayout = findViewById(R.id.joboffer_tags_layout_title);
        tagsList = findViewById(R.id.tags_list);

        // The broadcast layout may lack the tag list, in which case the method exits before it
        // touches the title view.
        if (tagsList == null) {
            return;
        }

        titleLayout.setVisibility(View.GONE);

        try {
            if (flags.hideTags) {
                return;
            }

            Job jobData = driverApp.getDispatchManager().getJobById(offer.job.offerId);
            List<TagItem> items = null;

            if (jobData != null) {
                Job data = jobData.getActiveJob();

                // When the job is known but has no active job, no tags are shown; the code does
                // not fall back to the offer's tag set.
                if (data == null) {
                    return;
                }

                items = TagItem.fromJson(data.getJson(), driverApp.getSessionManager().getTagsManagerRef());

            } else {
                Set<String> tags = offer.job.extra.tags;
                if (tags != null) {
                    items = TagItem.fromTags(tags, driverApp.getSessionManager().getTagsManagerRef());
                }
            }

            if (items == null || items.isEmpty()) {
                return;
            }

            TagAdapter adapter = new TagAdapter(getLayoutInflater());

            // Row direction with wrapping lets the tag chips flow onto new lines instead of
            // scrolling sideways.
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(tagsList.getContext(), FlexDirection.ROW, FlexWrap.WRAP);
            tagsList.setLayoutManager(layoutManager);
            tagsList.setHasFixedSize(true);
            tagsList.setAdapter(adapter);

            adapter.submitList(items);

            if (!items.isEmpty()) {
                titleLayout.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads the last known location on every call rather than using the location passed to
     * onLocationChanged. The text field is written only while hasLocation() is true and an offer
     * is loaded, so otherwise it keeps its previous text.
     */
    private void updateDistance() {


        Location loc = driverApp.getLocationService().getLastLocation();


        if (loc != null) {
            distanceCalc.current().latitude = loc.getLatitude();
            distanceCalc.current().longitude = loc.getLongitude();
        } else {
            // Without any fix the stored position is reset to 0,0 so that a stale earlier position
            // is not reused.
            distanceCalc.current().latitude = 0;
            distanceCalc.current().longitude = 0;
        }
        TextView distanceField = (TextView) findViewById(R.id.joboffer_pickup_distance_text);

        if (distanceCalc.current().hasLocation()) {
            if (offer != null) {
                float distM = distanceCalc.distanceToPickup(offer.job.route.from);
                distanceField.setText(FareQuoteHelper.formatDistance(distM, distanceMode));
            }
        }
    }

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onCreate(Bundle savedInstanceState) {

        // The offer is loaded before the listeners, the wake lock and the keyguard lock are set
        // up. When loadOffer finds no offer and calls finish, the rest of onCreate still runs, and
        // onDestroy later undoes it.
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        driverApp = (DriverApp) getApplicationContext();

        loadOffer();

        driverApp.getGeoManager().addListener(this);
        try {
            // This nested config chain can throw when part of it is absent; the exception is
            // printed and the default mode is kept.
            distanceMode = driverApp.getSessionManager().getDriverAppConfig().features.auctions.pickup_distance_mode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // Bright-screen lock that turns the display on when acquired, with ON_AFTER_RELEASE
        // keeping the screen lit a little after release. Without a timeout it is held until
        // onDestroy.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CyriDor:JobOffer");
        wl.acquire();

        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("JobOffer");
        kl.disableKeyguard();

        System.out.println("JobOfferActivity - onCreate: " + this.offerIndex);
    }

    /**
     * Called from onCreate and again from onNewIntent. Each call re-reads the last launched index,
     * so a new intent swaps the whole screen to the newer offer.
     */
    private void loadOffer() {

        offerIndex = driverApp.getGeoManager().getOfferActions().getLastLaunchedIndex();
        offer = driverApp.getGeoManager().getOfferById(offerIndex);

        // A missing offer sends the driver back to the main activity and reports the index to the
        // error log rather than showing an empty screen.
        if (offer == null) {
            finish();
            startActivity(new Intent(this, DriverApp.getMainActivityClass()));
            LOG.warn("Missing JobOffer on Setup, index: {}", offerIndex);

            HashMap<String, String> requestData = new HashMap<>();
            requestData.put("offerId", Integer.toString(offerIndex));

            driverApp.getGeoManager().fillRequestParams(requestData);
            ErrorLog.report("Missing JobOffer on Setup, index: " + Integer.toString(offerIndex));
            return;
        }

        // Broadcast offers (type 2) use their own layout, and only the regular layout gets the
        // source-specific background.
        if (offer.job.offerType != 2) {
            setContentView(R.layout.activity_job_offer);
            final View offerContent = this.findViewById(R.id.offer_holder_content);

            if(offerContent != null) {
                offerContent.setBackgroundResource(getOfferBackground(offer.job.source));
            }
        } else {
            setContentView(R.layout.activity_job_offer_broadcasted);
        }

        // The order of these assignments defines the state-to-panel mapping used in
        // updateViewState.
        stateViews[0] = findViewById(R.id.joboffer_infostate_layout);
        stateViews[1] = findViewById(R.id.joboffer_submitting_layout);
        stateViews[2] = findViewById(R.id.joboffer_result_layout);
        countdownText = (TextView) findViewById(R.id.job_offer_countdown_txt);
        resultText = (TextView) findViewById(R.id.joboffer_result_text);
        expiredView = findViewById(R.id.jobOfferExpiredView);
        sourceImage = (ImageView) findViewById(R.id.joboffer_src_img);

        if (sourceImage != null) {
            sourceImage.setImageResource(getSourceIcon(offer.job.source));
        }


        // Without session display flags a default OfferDisplayFlags is used, so the flag checks
        // below never see null.
        SessionManager.SessionState sessionState = driverApp.getSessionManager().getSessionState();
        OfferDisplayFlags flags = null;

        if (sessionState != null && sessionState.displayFlags != null) {
            flags = sessionState.displayFlags;
        } else {
            flags = new OfferDisplayFlags();
        }

        // The whole pickup block is removed only when both address and zone are hidden; otherwise
        // each part is shown or hidden on its own.
        if (flags.hidePickupAddress && flags.hidePickupZone) {
            findViewById(R.id.joboffer_pickup_layout).setVisibility(View.GONE);
        } else {
            TextView t = (TextView) findViewById(R.id.joboffer_pickup_text);

            if (!flags.hidePickupAddress) {

                t.setText(offer.job.route.fromName);
            } else {
                t.setVisibility(View.GONE);
            }

            t = (TextView) findViewById(R.id.joboffer_pickup_zone_text);

            // The zone containing the pickup point is shown as "id, name", and its text view is
            // hidden when no zone matches.
            ZoneRegion z = driverApp.getZoneCheckInManager().findZoneAt(new GeoPoint2(offer.job.route.from));
            if (z != null && !flags.hidePickupZone) {
                t.setText(z.id + ", " + z.name);
            } else {
                t.setVisibility(View.GONE);
            }

        }

        TextView textHeader = (TextView) findViewById(R.id.joboffer_header);

        // A nonzero pickup time marks a prebooked job and switches the header text. A broadcast
        // offer without a pickup time loses the header, and any other offer keeps the layout's
        // default.
        if (offer.job.pickupTimeMillis != 0) {
            textHeader.setText(R.string.Incoming_prebooked_job);
        } else if (offer.job.offerType == 2) {
            textHeader.setVisibility(View.GONE);
        }

        // A pickup time of zero also passes this test, and the text set here is replaced at the
        // block further down.
        if (offer.job.pickupTimeMillis >= 0) {
            findViewById(R.id.estimated_time_text).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.estimated_time_text)).setText(TimeFormatter.formatDateTime(offer.job.pickupTimeMillis));
        } else {
            findViewById(R.id.estimated_time_text).setVisibility(View.GONE);
        }

        JsonObject2 json = new JsonObject2();

        TextView paxView = (TextView) findViewById(R.id.passenger_count_tv);
        TextView bagsTextView = (TextView) findViewById(R.id.bags_count_icon);
        TextView bagsView = (TextView) findViewById(R.id.bags_count_tv);
        View wheelchairsTextView = findViewById(R.id.wheelchairs_count_icon);
        TextView wheelchairsView = (TextView) findViewById(R.id.wheelchairs_count_tv);

        bagsTextView.setVisibility(View.GONE);
        bagsView.setVisibility(View.GONE);
        wheelchairsTextView.setVisibility(View.GONE);
        wheelchairsView.setVisibility(View.GONE);

        if (paxView != null) {
            paxView.setText(Integer.toString(json.optInt("passengers", 1)));
            int bags = json.optInt("bags", 0);

            if (bags > 0) {
                bagsTextView.setVisibility(View.VISIBLE);
                bagsView.setVisibility(View.VISIBLE);
                bagsView.setText(Integer.toString(bags));
            }

            int wheelchairs = json.optInt("wc", 0);


            if (wheelchairs > 0) {
                wheelchairsTextView.setVisibility(View.VISIBLE);
                wheelchairsView.setVisibility(View.VISIBLE);
                wheelchairsView.setText(Integer.toString(wheelchairs));
            }

        }

        // Fills the waiting text once now, without waiting for the first tick after onResume.
        updateCreatedText();

        View layout = this.findViewById(R.id.joboffer_creation_layout);
        View view = this.findViewById(R.id.joboffer_creator_view);
        TextView txt = (TextView) findViewById(R.id.joboffer_creator_text);
        TextView createdText = (TextView) findViewById(R.id.joboffer_created_time_text);


        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // The creation layout starts hidden and is shown only when a creation time exists or when
        // the creator's name arrives.
        if (layout != null) {
            layout.setVisibility(View.GONE);

            if (createdText != null) {
                createdText.setVisibility(View.GONE);

                // The value is in seconds, as the multiplication by 1000 below shows; zero or
                // negative means no creation time is shown.
                int createdMs = offer.job.extra.times.created;

                if (createdMs > 0) {
                    createdText.setText(TimeFormatter.formatDateTime(createdMs * 1000L));
                    createdText.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.VISIBLE);
                }
            }

            if (txt != null && view != null) {
                view.setVisibility(View.GONE);

                JobOffer job = offer.job;

                if (job != null) {
                    JobOfferExtra.Meta meta = job.extra.meta;

                    // The creator lookup is skipped when the session has flag 128. Otherwise the
                    // name is filled in asynchronously by the callback, which also reveals the
                    // creator views.
                    if (meta != null && meta.creator_id != 0 && (sessionState == null || !sessionState.hasFlag(128))) {
                        driverApp.getUserInfoCache().getUserInfo(offer.job.extra.meta.creator_id, new UserInfoCache.UserInfoCallback() {
                            @Override
                            public void onUserInfo(User info) {
                                txt.setText(info.firstName + " " + info.lastName);
                                view.setVisibility(View.VISIBLE);
                                layout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onFailed() {
                                Log.d("TEST", "Test");
                            }
                        });
                    }
                }
            }
        }

        // For a job without a pickup time but with a positive eta (in seconds), the formatted
        // pickup time is followed by the eta time in parentheses; otherwise only the pickup time
        // is shown.
        if (offer.job.pickupTimeMillis == 0 && offer.job.extra.times.eta * 1000L > 0) {
            TextView estimatedTime = (TextView) findViewById(R.id.estimated_time_text);
            estimatedTime.setText(TimeFormatter.formatDateTime(offer.job.pickupTimeMillis) + " (" + TimeFormatter.formatDateTime(offer.job.extra.times.eta * 1000L) + ")");
        } else {
            TextView estimatedTime = (TextView) findViewById(R.id.estimated_time_text);
            estimatedTime.setText(TimeFormatter.formatDateTime(offer.job.pickupTimeMillis));
        }

        // Passenger, bag and wheelchair counts from the offer's capacity data override the earlier
        // values. An exception anywhere in this chain is silently ignored and leaves the views as
        // they were.
        try {
            if (paxView != null) {
                paxView.setText(Integer.toString(offer.job.extra.caps.ppl));
            }

            int bags = offer.job.extra.caps.bags;

            if (bags > 0) {
                bagsTextView.setVisibility(View.VISIBLE);
                bagsView.setVisibility(View.VISIBLE);
                bagsView.setText(Integer.toString(bags));
            } else {
                bagsTextView.setVisibility(View.GONE);
                bagsView.setVisibility(View.GONE);
            }

            int wc = offer.job.extra.caps.wc;

            if (wc > 0) {
                wheelchairsTextView.setVisibility(View.VISIBLE);
                wheelchairsView.setVisibility(View.VISIBLE);
                wheelchairsView.setText(Integer.toString(wc));
            } else {
                wheelchairsTextView.setVisibility(View.GONE);
                wheelchairsView.setVisibility(View.GONE);
            }
        } catch (Exception e) { }

        // The dropoff block is dropped when both dropoff flags are set or when the destination is
        // not valid, so an offer without a destination shows no dropoff section.
        if ((flags.hideDropoffAddress && flags.hideDropoffZone) || !offer.job.route.to.isValid()) {
            findViewById(R.id.joboffer_dropoff_layout).setVisibility(View.GONE);
        } else {
            TextView t = (TextView) findViewById(R.id.joboffer_dropoff_text);

            if (!flags.hideDropoffAddress) {
                t.setText(offer.job.route.toName);
            } else {
                t.setVisibility(View.GONE);
            }

            // The route distance is shown whenever the dropoff block is shown, whichever dropoff
            // flags are set.
            String distText = DistanceFormat.format(offer.job.route.distance);
            t = (TextView) findViewById(R.id.joboffer_dropoff_distance_text);
            t.setText(distText);

            t = (TextView) findViewById(R.id.joboffer_dropoff_zone_text);
            ZoneRegion z = driverApp.getZoneCheckInManager().findZoneAt(new GeoPoint2(offer.job.route.to));
            if (z != null && !flags.hideDropoffZone) {
                t.setText(z.id + ", " + z.name);
            } else {
                t.setVisibility(View.GONE);
            }
        }

        // A null or empty info string hides both the title and the body, just as the hideInfo flag
        // does.
        if (flags.hideInfo || offer.job.info == null || offer.job.info.length() <= 0) {
            findViewById(R.id.joboffer_info_layout_title).setVisibility(View.GONE);
            findViewById(R.id.joboffer_info_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.joboffer_info_layout_title).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.joboffer_info_text)).setText(offer.job.info);
            findViewById(R.id.joboffer_info_layout_title).setVisibility(View.VISIBLE);
        }

        // Only layouts that contain the short-info view show it, and then only when status flag
        // 4096 is set; the info title is forced visible in those layouts.
        TextView shortInfo = findViewById(R.id.info_short);
        if(shortInfo != null)
        {
            shortInfo.setVisibility(offer.job.hasStatusFlag(4096) ? View.VISIBLE : View.GONE);
            findViewById(R.id.joboffer_info_layout_title).setVisibility(View.VISIBLE);
        }

        if (!flags.hidePassenger) {
            ((TextView) findViewById(R.id.joboffer_passenger_text)).setText(offer.job.client.name);
        } else {
            ((TextView) findViewById(R.id.joboffer_passenger_text)).setVisibility(View.GONE);
        }

        hidePrice(flags);

        // An initial distance is computed before subscribing, so the field is filled even when no
        // location update ever arrives.
        this.updateDistance();

        driverApp.getLocationService().addListener(this);

        Button b = (Button) findViewById(R.id.joboffer_accept_button);
        b.setOnClickListener(v -> accept());

        b = (Button) findViewById(R.id.joboffer_decline_button);
        b.setOnClickListener(v -> decline());

        // Dismiss uses decline, which cancels rather than declines once the offer has left the
        // pending state.
        b = (Button) findViewById(R.id.joboffer_dismiss_button);
        b.setOnClickListener(v -> decline());


        // These are fetched last in loadOffer. updateViewState needs them, and it first runs from
        // onResume, after onCreate has completed.
        optionLayout = findViewById(R.id.joboffer_option_layout);
        dismissLayout = findViewById(R.id.joboffer_dismiss_layout);

        // loadTags already catches its own errors; this extra guard also covers anything thrown
        // before its inner try.
        try {
            loadTags(flags);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Undoes the registrations and locks from onCreate and loadOffer; the null checks cover the
     * locks not having been created.
     */
    @Override
    public void onDestroy() {

        driverApp.getLocationService().removeListener(this);
        driverApp.getGeoManager().removeListener(this);
        if (wl != null)
            wl.release();
        if (kl != null)
            kl.reenableKeyguard();

        System.out.println("JobOfferActivity - onDestroy: " + this.offerIndex);

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back and home are always swallowed while an offer is shown
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME) {
            // The first ACCEPT or DECLINE action mapped to the key consumes the event, but acts
            // only on the initial press; auto-repeat events are swallowed without effect. Keys
            // with no matching action go to the default handling.
            for (KeyAction action : ((DriverApp) getApplication()).getSessionManager().getKeyMap().getActions(keyCode, event)) {
                switch (action) {
                    case ACCEPT:
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                            accept();
                        return true;
                    case DECLINE:
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                            decline();
                        return true;
                    default:
                        break;
                }

            }
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onGpsDisabled() {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The location argument is not used; updateDistance reads the last location from the
        // location service itself.
        updateDistance();
    }


    /**
     * The local currentState shadows the field. A state outside 0 to 4 leaves it at 0 with
     * finished false, so such an offer shows the info panel and the accept and decline options.
     */
    private void updateViewState() {

        int currentState = 0;
        boolean finished = false;

        // states 1-2 show the submitting layout, states 3-4 the result layout
        if (offer.getState() == 0) {
            currentState = 0;
        } else if (offer.getState() == 3 || offer.getState() == 4) {
            currentState = 2;
            finished = true;
            if (resultText != null)
                resultText.setText(offer.getState() == 3 ? R.string.Job_added_to_queue : R.string.Did_not_get_job);
        } else if (offer.getState() == 1 || offer.getState() == 2) {
            currentState = 1;
            finished = true;
        }

        // Panel visibility is touched only when the mapped state changes, which keeps the 333 ms
        // tick from resetting views every time.
        if (this.currentState != currentState) {
            for (int i = 0; i < stateViews.length; i++) {
                if (stateViews[i] != null)
                    stateViews[i].setVisibility(View.GONE);
            }

            if (stateViews[currentState] != null)
                stateViews[currentState].setVisibility(View.VISIBLE);
            this.currentState = currentState;

        }

        // Once server time passes the expiry, the accept and decline options give way to the
        // dismiss option. Finished offers also show dismiss; a pending, unexpired offer shows only
        // the options.
        boolean hideOptions = SessionManager.currentServerTime() > offer.job.expiresAt;
        optionLayout.setVisibility(!finished && !hideOptions ? View.VISIBLE : View.GONE);
        dismissLayout.setVisibility(finished || hideOptions ? View.VISIBLE : View.GONE);

        SessionManager.SessionState sessionState = driverApp.getSessionManager().getSessionState();
        OfferDisplayFlags flags = sessionState == null || sessionState.displayFlags == null ? new OfferDisplayFlags() : sessionState.displayFlags;
        // The expired banner appears only for an offer that expired unanswered, and only when the
        // showExpiredView flag allows it.
        expiredView.setVisibility(!finished && hideOptions && flags.showExpiredView ? View.VISIBLE : View.GONE);

        // After expiry the screen closes itself and discards the offer when the offer actions
        // report this index finished, or when a broadcast offer is still pending.
        if (hideOptions && (driverApp.getGeoManager().getOfferActions().isFinished(offerIndex) || offer.job.offerType == 2 && !finished)) {
            driverApp.getGeoManager().discardOffer(offerIndex);
            finish();
        }
    }

    /**
     * Creation time is in seconds and the duration in whole seconds. For example, created = 1000
     * and now = 1,075,000 ms give a duration of 75 s, which is over 60, so "Waited" plus the short
     * duration is shown. Prebooked jobs and jobs without a creation time never show it.
     */
    private void updateCreatedText() {
        long now = SessionManager.currentServerTime();
        final JobOffer job = offer.job;
        int createdTime = job.extra.times.created;
        int duration = (int) ((now - createdTime * 1000L) / 1000L);

        if (job.pickupTimeMillis == 0 && createdTime != 0 && duration > 60) {
            TextView createdText = (TextView) findViewById(R.id.joboffer_created_text);
            createdText.setText(driverApp.getString(R.string.Waited) + " " + TimeFormatter.formatDurationShort((duration)));

            findViewById(R.id.joboffer_created).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.joboffer_created).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewIntent(Intent it) {

        // Storing the new intent before loadOffer makes later getIntent() calls return it;
        // loadOffer then rebuilds the content view for the newest launched offer.
        super.onNewIntent(it);
        this.setIntent(it);
        loadOffer();

        LOG.info("JobOfferActivity - onNewIntent, offer index: {}", offerIndex);
    }

    @Override
    public void onPause() {
        // Stops the tick so no countdown or state work runs while the screen is not in the
        // foreground.
        h.removeCallbacks(tick);

        super.onPause();

        System.out.println("JobOfferActivity - onPause: " + this.offerIndex);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The tick is posted and the countdown is also run at once, so the panels are right
        // immediately rather than only after 333 ms.
        h.postDelayed(tick, 333);
        updateCountdown();

        System.out.println("JobOfferActivity - onResume: " + this.offerIndex);

    }

    @Override
    public void onStart() {
        super.onStart();

        // When the offer actions refuse to activate the index, the screen closes and the failure
        // is reported together with the offer id.
        if (!driverApp.getGeoManager().getOfferActions().activate(offerIndex)) {
            finish();

            LOG.info("JobOfferActivity - Failed to activate offer on start, offer index: {}", offerIndex);

            HashMap<String, String> requestData = new HashMap<>();
            requestData.put("offerId", Integer.toString(offerIndex));

            driverApp.getGeoManager().fillRequestParams(requestData);

            ErrorLog.report("JobOfferActivity - Failed to activate offer on start, offer index: " + offerIndex);
        }

        LOG.info("JobOfferActivity - onStart, offer index: {}", offerIndex);
    }

    @Override
    public void onStop() {

        // Matches the activate call in onStart, so the offer is active only while the screen is
        // visible.
        driverApp.getGeoManager().getOfferActions().deactivate(offerIndex);

        LOG.info("JobOfferActivity - onStop, offer index: {}", offerIndex);
        super.onStop();
    }

    /* ~ OfferListener ~ */
    @Override
    public void onOfferEvent(int type, int index) {
        // Events for other offer indexes are ignored. Type 1 closes the screen except for
        // broadcast offers, types 2 to 4 always close it, type 5 refreshes the panels, and any
        // other type is ignored.
        if (offer != null && index == offerIndex) {
            switch (type) {
                case 1:
                    if (offer.job.offerType != 2)
                        finish();
                    break;
                case 2:
                case 3:
                case 4:
                    finish();
                    break;
                case 5:
                    updateViewState();
                    break;
            }
        }

    }

    /**
     * Binds TagItem values to chip views. Its diffing relies on DIFF_CALLBACK, which is declared
     * further down and exists before any adapter is built.
     */
    public static class TagAdapter extends ListAdapter<TagItem, RecyclerView.ViewHolder> {

        final LayoutInflater inflater;

        public TagAdapter(final LayoutInflater inflater) {
            super(DIFF_CALLBACK);

            this.inflater = inflater;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract;
            // binding looks the label up again each time.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_job_offer_tag, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            final TextView labelView = holder.itemView.findViewById(R.id.job_tag);

            // The chip layout's background must be a GradientDrawable, or this cast throws.
            final GradientDrawable bg = (GradientDrawable) labelView.getBackground();

            // Mutating gives this chip its own drawable state, so the colour set below does not
            // spread to other chips sharing the resource. The stroke is 2 dp turned into pixels
            // via densityDpi / 160; at 480 dpi that is 2 × 3 = 6 px.
            bg.mutate();

            // Dynamic Border Stroke
            bg.setStroke((int) (2 * (labelView.getContext().getResources().getDisplayMetrics().densityDpi / 160f)), getItem(position).getColor());

            labelView.setText(getItem(position).getLabel());
        }
    }

    /**
     * Wraps one tag display; its style background colour becomes the chip border, and its label
     * becomes the text.
     */
    public static final class TagItem {

        final TagDisplayStyles.TagDisplay display;

        private TagItem(final TagDisplayStyles.TagDisplay display) {
            this.display = display;
        }

        public int getColor() {
            return this.display.getStyle().background;
        }

        public String getLabel() {
            return this.display.getLabel();
        }

        /**
         * Tags with no display entry or with a null or empty label are skipped, and order follows
         * the set's iteration order.
         */
        public static List<TagItem> fromTags(Set<String> tags, TagDisplayStyles tagsManager) {
            final List<TagItem> items = new ArrayList<>();

            for (final String tag : tags) {
                final TagDisplayStyles.TagDisplay display = tagsManager.getTag(tag);

                if (display == null || display.getLabel() == null || display.getLabel().isEmpty()) {
                    continue;
                }

                items.add(new TagItem(display));
            }

            return items;
        }

        /**
         * Vehicle tags from "ctids" come first, followed by driver tags from "cutids"; a missing
         * array is skipped, and entries without a usable label are dropped.
         */
        public static List<TagItem> fromJson(JsonObject2 json, TagDisplayStyles tagsManager) {
            final JsonArray2 vids = json.getArray("ctids");
            final JsonArray2 uids = json.getArray("cutids");
            final List<TagItem> items = new ArrayList<>();

            if (vids != null) {
                for (int i = 0; i < vids.size(); i++) {
                    final TagDisplayStyles.TagDisplay display = tagsManager.getVehicleTag(vids.getInt(i));

                    if (display == null || display.getLabel() == null || display.getLabel().isEmpty()) {
                        continue;
                    }

                    items.add(new TagItem(display));
                }
            }

            if (uids != null) {
                for (int i = 0; i < uids.size(); i++) {
                    final TagDisplayStyles.TagDisplay display = tagsManager.getDriverTag(uids.getInt(i));

                    if (display == null || display.getLabel() == null || display.getLabel().isEmpty()) {
                        continue;
                    }

                    items.add(new TagItem(display));
                }
            }

            return items;
        }
    }

    /**
     * Both checks compare only the tag id, so an item whose id is unchanged counts as unchanged
     * even when its label or colour differs.
     */
    static final DiffUtil.ItemCallback<TagItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<TagItem>() {

        @Override
        public boolean areContentsTheSame(@NonNull final TagItem oldItem, @NonNull final TagItem newItem) {
            return oldItem.display.getTagId().equals(newItem.display.getTagId());
        }

        @Override
        public boolean areItemsTheSame(@NonNull final TagItem oldItem, @NonNull final TagItem newItem) {
            return oldItem.display.getTagId().equals(newItem.display.getTagId());
        }
    };
}
