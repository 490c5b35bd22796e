/*
 * Shows the driver's current job as a task view and routes the driver's actions on it to the app's
 * managers. The constructors only inflate the layout. bind must run before refreshTask,
 * onLocationChanged or onPause, because it creates jobInfoUpdater, controlsHelper and the button
 * fields that those methods use, and it inserts 24 hidden stop rows after the pick-up row. Each
 * refreshTask looks the job up by id, stores it in currentJob and sets which controls are visible;
 * every click handler and dialog reads currentJob at the time it runs. createDialog builds the
 * dialogs for ids 3, 4, 5, 6 and 10. handleActivityResult takes the destination chosen after the
 * edit-destination button and queues it as a job update.
 */
package com.cyridor.dispatch.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import com.cyridor.driver.app.context.DriverAppActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import json.JsonException;
import json.JsonObject2;

import com.cyridor.common.data.config.menu.JobButton;
import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.dispatch.activity.CurrentJobActivity;
import com.cyridor.dispatch.activity.DestinationSelectActivity;
import com.cyridor.dispatch.activity.SignatureActivity;
import com.cyridor.dispatch.activity.util.JobInfoUpdater;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.job.JobControlsHelper;

import rentenex.AbstractQuanetro;

import app.jobs.JobController;
import app.geofence.ZoneRegion;

import geo.GeoPoint;
import geo.GeoPoint2;
import model.Job;
import model.JobDetails;
import model.JobQueue;

import app.dispatch.ui.NavigationLauncher;
import tasks.TaskView;

import geo.GeoHelper;
import geo.GeoUtils;

import stops.StopHelper;

import dialogs.DialogHelper;

import net.ApiContext;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveJobView extends FrameLayout implements TaskView {
    private static final Logger LOG = LoggerFactory.getLogger("ActiveJobView");

    /**
     * Static, so shared by every instance: the job id and pick-up name last logged by refreshTask,
     * used to log only when either one changes.
     */
    private static long lastJobId = 0;
    /**
     * refreshTask stores a null pick-up name here as an empty string, so this field is never null
     * and the equals call on it cannot throw.
     */
    private static String lastPickup = "";

    /**
     * All assigned in bind; rootView is this view itself, so findViewById on it searches this
     * view's own inflated layout.
     */
    View rootView, navigateToButton, navigateFromButton, editDestButton,
            passengerFullscreenButton, addStopLayout;
    JobInfoUpdater jobInfoUpdater;
    DriverApp driverApp;
    NavigationLauncher host;
    DialogHelper dialogHelper;
    /**
     * Set in bind from the screen diagonal; stays false if reading the display metrics fails.
     */
    boolean isTablet = false;
    StopHelper stopHelper;

    private View controlsLayout;
    private JobControlsHelper controlsHelper;

    /**
     * Only inflates the layout; views, helpers and listeners are wired later in bind.
     */
    public ActiveJobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    /**
     * Replaced on each refreshTask and may be null; click handlers check it at click time rather
     * than capturing a job.
     */
    Job currentJob = null;
    /**
     * Latest distance from the current position to the pick-up point, as returned by
     * geoHelper.distanceTo.
     */
    float distance = 0;

    /**
     * legViews and legNavigateButtons both get one entry per stop row in bind, at the same index,
     * so index i in either list refers to stop i.
     */
    ArrayList<View> legViews = new ArrayList<View>();
    ArrayList<View> legNavigateButtons = new ArrayList<View>();

    GeoHelper geoHelper = new GeoHelper();

    private void inflateLayout(Context context) {
        inflate(context, R.layout.view_task_active_job, this);

        if (isInEditMode()) {
            return;
        }

    }

    /**
     * The driver app's navigator, set in bind; when it is null refreshTask hides every navigation
     * button and the leg handlers do nothing.
     */
    NavigationLauncher.Navigator legActionListener = null;
    /**
     * Index of the stop row tapped last; getLegText(5) and getLegLocation(5) read this entry of
     * the job's legs array.
     */
    int legIndex = 0;

    /**
     * Stores i in legIndex before calling the navigator, so that type 5 resolves to leg i. For
     * example, tapping the third stop row sets legIndex to 2 and navigates to the "to" point of
     * legs[2].
     */
    private OnClickListener createLegClickListener(final int i) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                legIndex = i;
                if (legActionListener != null && currentJob != null) {
                    legActionListener.onLegAction(host.getActivity(),
                            getLegLocation(5),
                            getLegText(5),
                            5);
                }
            }
        };
    }

    /**
     * Returns true for request codes 2 and 6, which this view treats as its own, and false for
     * every other code.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the DestinationSelectActivity launched by editDestButton in bind.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // userdata carries back the jobid sent with the request; the result is
                        // applied only if it still matches the job currently shown and is dropped
                        // otherwise.
                        JsonObject2 userData = new JsonObject2(data.getStringExtra("userdata"));
                        // A missing zoneid gives -1. A negative value means the driver picked a
                        // free address, read from address_json; zero or more names a zone whose
                        // centre becomes the destination.
                        int area = data.getIntExtra("zoneid", -1);
                        if (currentJob != null && currentJob.id == userData.getLong("jobid")) {
                            // The edits go to dest, built from currentJob.copyData(); only dest is
                            // passed on to queueJobUpdate.
                            Job dest = new Job(currentJob.copyData());
                            if (area < 0) {
                                JsonObject2 address = new JsonObject2(data.getStringExtra("address_json"));
                                dest.details.toName = address.getString("name");
                                dest.details.to = (new GeoPoint2(address.getArray("coords"))).toGeoPoint();
                            } else {
                                ZoneRegion zone = driverApp.getZoneCheckInManager().getZoneById(area);
                                if (zone == null) {
                                    // An unknown zone id ends here: the result still counts as
                                    // handled, but nothing is updated.
                                    return true;
                                }
                                dest.details.toName = Integer.toString(zone.id) + ", " + zone.name;
                                GeoPoint2 point = zone.getCenterPoint();
                                dest.details.to = point.toGeoPoint();
                            }
                            // Straight-line distance from the pick-up point to the new
                            // destination, stored both in kilometres and as whole metres.
                            float sd = (float) GeoUtils.distance(dest.details.from, dest.details.to);


                            dest.details.distanceKm = GeoUtils.toKilometers(sd);
                            dest.details.distance = (int) GeoUtils.toMeters(sd);

                            // The update is queued under the current job's id, then the status
                            // manager is refreshed.
                            driverApp.getDriverManager().queueJobUpdate(currentJob.id, dest);

                            driverApp.getStatusManager().refresh();
                        }
                    } catch (Throwable t) {
                        LOG.error("Unable to update job destination", t);
                    }

                }
                return true;
            case 6:


                return true;
        }
        return false;
    }

    public void clearJob() {
        jobInfoUpdater.clearTexts();
    }

    /**
     * Expects a JobEntry; any other entry type fails the cast. Returns whether the job has
     * started, and returns false when the job id is no longer known.
     */
    @Override
    public boolean refreshTask(JobQueue.QueueEntry ev) {
        boolean isStarted = false;

        JobQueue.JobEntry jsev = (JobQueue.JobEntry) ev;
        currentJob = driverApp.getDispatchManager().getJobById(jsev.jobId);

        if (currentJob != null) {

            JobDetails dd = currentJob.details;
            String pickup = null;
            if (dd != null) {
                pickup = dd.fromName;
            }

            // Only log when the job or its pick-up changed since the last refresh
            boolean dbg = !(lastJobId == currentJob.id &&
                    lastPickup.equals(pickup));
            lastJobId = currentJob.id;
            lastPickup = pickup == null ? "" : pickup;

            if (dbg) {
                CurrentJobActivity.log.info("refreshTask started, id " + currentJob.id + ", pick up " + pickup);
            }

            isStarted = currentJob.isStarted();

            // Fill the texts first, so the pick-up distance written just below and the
            // hasMultipleLegs check further down see this job's data.
            jobInfoUpdater.showJob(currentJob, null, false);

            // Recomputes the pick-up distance at once from the last known location instead of
            // waiting for the next fix.
            onLocationChanged(driverApp.getLocationService().getLastLocation());

            rootView.findViewById(R.id.controls_notstarted_layout).setVisibility(isStarted ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.job_scrollview).setVisibility(View.VISIBLE);

            controlsHelper.refreshButtonStates();

            // With a navigator, all navigation buttons are first set INVISIBLE, which keeps their
            // layout space, and then shown by status. Status 1 shows navigate-from. Status 3 or
            // higher shows navigate-to and every stop button, but only when the destination point
            // is valid. Status 2 shows none.
            if (legActionListener != null) {
                navigateFromButton.setVisibility(View.INVISIBLE);
                navigateToButton.setVisibility(View.INVISIBLE);
                for (View v : legNavigateButtons) {
                    v.setVisibility(View.INVISIBLE);
                }

                int statusCode = currentJob.status.code;
                if (statusCode == 1) {
                    navigateFromButton.setVisibility(View.VISIBLE);
                } else if (statusCode >= 3) {
                    // Navigation to the destination only when it has a valid location
                    GeoPoint to = currentJob.details.to;
                    if (to != null && to.isValid()) {
                        navigateToButton.setVisibility(View.VISIBLE);
                        for (View v : legNavigateButtons) {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // Without a navigator the buttons are GONE and take no space.
                navigateFromButton.setVisibility(View.GONE);
                navigateToButton.setVisibility(View.GONE);
                for (View v : legNavigateButtons) {
                    v.setVisibility(View.GONE);
                }
            }
            final boolean hasDestinations = (driverApp.getZoneCheckInManager().getZoneCount() > 0);

            final boolean isMultipleLegs = jobInfoUpdater.hasMultipleLegs();

            final boolean isActive = driverApp.getSessionManager().getSessionState().editJobEnabled;

            // Edit-destination is shown only when the session allows job editing, at least one
            // zone exists and the job has a single leg; failing any one of these hides it.
            editDestButton.setVisibility(!isActive || !hasDestinations || isMultipleLegs ? View.GONE : View.VISIBLE);
            // Shown only on tablets, at status 2, with non-blank info text. For example, info text
            // of only spaces trims to length 0 and keeps the button hidden.
            passengerFullscreenButton.setVisibility(isTablet && currentJob.status.code == 2 && currentJob.info.text.trim().length() > 0 ? View.VISIBLE : View.GONE);
            if (dbg) {
                CurrentJobActivity.log.info("refreshTask completed");
            }
        } else {
            clearJob();

            CurrentJobActivity.log.error("mJob was null in refreshTask");
        }

        return isStarted;
    }

    @Override
    public Dialog createDialog(int id) {
        switch (id) {
            case 3:
            case 5:
            case 4:
                if (legActionListener != null) {
                    return legActionListener.createDialog(host.getActivity(), id);
                }
                break;
            // Finish-job confirmation. Building it pauses a running quanetro trip.
            case 10: {

                // The trip is paused as soon as the dialog is built, not when OK is pressed;
                // cancelling does not resume it.
                AbstractQuanetro tm = driverApp.getJobSource().getActiveQuanetro();
                if (tm != null && tm.isTripActive()) {
                    tm.sendCommand(AbstractQuanetro.QuanetroCommand.PAUSE);
                }

                // The fare is hidden when the session lacks flag 1 and the payment type is 0 or
                // -1. For type 10 the payment options' hide_fare can also turn hiding on, but
                // never off.
                boolean hideFare = !driverApp.getSessionManager().getSessionState().hasFlag(1) &&
                        (currentJob.getPayment().type == 0 || currentJob.getPayment().type == -1);

                if (currentJob.getPayment().type == 10) {
                    PaymentOptions opts = driverApp.getDriverManager().getPaymentOptions();
                    if (opts != null && opts.types != null) {
                        PaymentOptions.TypeSetting s = opts.types.get(currentJob.getPayment().type);
                        if (s != null) {
                            hideFare |= s.hide_fare;
                        }
                    }
                }


                // Final copies so the OK listener below can capture both values.
                final boolean finalHideFare = hideFare;

                // No receipt when session flag 64 is set or when the fare is hidden.
                boolean sendReceipt = !driverApp.getSessionManager().getSessionState().hasFlag(64) &&
                        !hideFare;

                final boolean finalSendReceipt = sendReceipt;

                AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                builder.setTitle(R.string._job_finish_dialog_title);
                builder.setCancelable(true);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads currentJob when OK is pressed, so it finishes whichever
                                // job is shown at that moment.
                                driverApp.getCashierPaymentManager().finishJob(currentJob.id, finalHideFare, finalSendReceipt);
                            }
                        }
                )
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder.create();
            }

            case 6:

                // OK hides the add-stop layout and asks stopHelper to show it again once it is no
                // longer busy.
                AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                builder.setTitle(R.string._job_add_stop_title);

                builder.setCancelable(true);

                // A final local copy of the field for the anonymous listener.
                final StopHelper stopHelper = this.stopHelper;
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                addStopLayout.setVisibility(View.INVISIBLE);

                                stopHelper.runWhenFree(new Runnable() {

                                    @Override
                                    public void run() {
                                        addStopLayout.setVisibility(View.VISIBLE);
                                    }
                                });

                            }
                        }
                )
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


                return builder.create();
        }
        return null;
    }

    /**
     * The tag is the job id boxed by the reject button. Using it instead of currentJob.id acts on
     * the job that was shown when the dialog opened.
     */
    DialogHelper.ConfirmCallback rejectListener = new DialogHelper.ConfirmCallback() {

        @Override
        public void onConfirm(Object tag) {
            if (currentJob != null) {
                driverApp.getDriverManager().requestJobAction((Long) tag);
            }
        }
    };

    @Override
    public void bind(final NavigationLauncher host) {
        // Order matters: driverApp and host are set first, because the helpers and listeners below
        // use them.
        rootView = this;

        driverApp = host.getDriverApp();
        this.host = host;
        dialogHelper = new DialogHelper(host.getActivity());

        legActionListener = driverApp.getNavigator();
        jobInfoUpdater = new JobInfoUpdater(driverApp);
        stopHelper = new StopHelper(driverApp);

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            host.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Width divided by xdpi and height divided by ydpi give the screen size in inches, and
            // more than 5 inches of diagonal counts as a tablet. For example, 1280×800 at 213 dpi
            // gives about 6.01 and 3.76 inches, a diagonal of about 7.09, so isTablet is true.
            isTablet = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2)) > 5;
        } catch (Exception ex) {
        }


        ((Button) rootView.findViewById(R.id.reject_button)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentJob != null) {
                    dialogHelper.confirm(R.string.Reject_job, R.string.Are_you_sure_q, R.string.Yes,
                            R.string.No, rejectListener, new Long(currentJob.id));
                }
            }
        });


        final View li = rootView.findViewById(R.id.pickup_layout);
        final ViewGroup pa = (ViewGroup) li.getParent();
        // pos starts at the pick-up row's index. ++pos puts each new row right after the previous
        // one, so if the pick-up row is at 2, stop 1 goes to 3 and stop 2 to 4.
        int pos = pa.indexOfChild(li);
        final LayoutInflater fl = (LayoutInflater) host.getActivity().getSystemService
                (Activity.LAYOUT_INFLATER_SERVICE);

        // A fixed set of prebuilt rows. All start GONE and are handed to jobInfoUpdater.bindViews.
        final int MAX = 24;

        // Stop rows are inserted right after the pick-up row
        for (int i = 0; i < MAX; i++) {
            final View lay = fl.inflate(R.layout.item_leg, pa, false);
            TextView tv = (TextView) lay.findViewById(R.id.item_leg_desc_tv);
            // Labels count from 1 while i counts from 0, so the row labelled stop 1 maps to leg 0.
            tv.setText(host.getActivity().getString(R.string.stop) + " " + Integer.toString(i + 1));

            legViews.add(lay);
            pa.addView(lay, ++pos);

            lay.setVisibility(View.GONE);

            // Index i ties this row's button to leg i through legIndex.
            lay.findViewById(R.id.item_leg_navigate_to_img).setOnClickListener(createLegClickListener(i));

            legNavigateButtons.add(lay.findViewById(R.id.item_leg_navigate_to_img));
        }

        jobInfoUpdater.bindViews(rootView, legViews);

        addStopLayout = rootView.findViewById(R.id.add_stop_layout);

        // The addStops session setting is read once here, so later changes are not applied until
        // bind runs again. When it is off, the layout is hidden and the button gets no listener.
        final boolean allowAddStop = driverApp.getSessionManager().getSessionState().addStops;

        if (addStopLayout != null && !allowAddStop) {
            addStopLayout.setVisibility(View.GONE);
        }
        final View asb = rootView.findViewById(R.id.act_job_view_add_stop);

        if (asb != null && allowAddStop) {

            asb.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps are ignored while stopHelper is busy, so no second add-stop dialog
                    // opens during a running stop request.
                    if (!stopHelper.isBusy()) {
                        host.getActivity().showDialog(6);
                    }
                }
            });
        }


        rootView.findViewById(R.id.start_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentJob != null) {
                    // Asks for status 1 as a manual change. On error, only a status code with bit
                    // 4 set shows the no-permission / too-early toast; other errors stay silent.
                    driverApp.getDriverManager().changeJobStatusWithCallback(currentJob.id, 1, JobController.ChangeSource.MANUAL, new ApiContext() {
                        @Override
                        public void onError(int statusCode) {
                            if ((statusCode & 4) != 0) {
                                Toast.makeText(getContext(), getContext().getString(R.string._net_error_nopermission) + " " + getContext().getString(R.string._net_error_too_early), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode) {
                        }
                    });
                }
            }
        });

        // Looked up before any refreshTask runs, which sets their visibility.
        navigateFromButton = rootView.findViewById(R.id.cjob_navigate_from_img);
        navigateToButton = rootView.findViewById(R.id.cjob_navigate_to_img);
        editDestButton = rootView.findViewById(R.id.cjob_editdest_img);
        passengerFullscreenButton = rootView.findViewById(R.id.cjob_passenger_fullscreen_img);

        // Navigate-from uses type 3, the pick-up name and point.
        navigateFromButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (legActionListener != null && currentJob != null) {
                    legActionListener.onLegAction(host.getActivity(),
                            getLegLocation(3),
                            getLegText(3),
                            3);
                }
            }
        });
        // Navigate-to uses type 4, the destination name and point.
        navigateToButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (legActionListener != null && currentJob != null) {
                    legActionListener.onLegAction(host.getActivity(),
                            getLegLocation(4),
                            getLegText(4),
                            4);
                }
            }
        });
        controlsLayout = rootView.findViewById(R.id.controls_active_layout);

        // The host activity must be a DriverAppActivity or this cast fails. The JobProvider reads
        // currentJob lazily, so the helper always sees the job from the latest refresh.
        controlsHelper = new JobControlsHelper((DriverAppActivity) host.getActivity(), driverApp, controlsLayout, new JobControlsHelper.JobProvider() {
            @Override
            public Job getJob() {
                return currentJob;
            }
        }, new JobControlsHelper.ControlFilter() {
            @Override
            public boolean allows(final JobButton.JobControl control, final Job job) {

                final DriverApp app = ActiveJobView.this.driverApp;

                switch (control) {
                    case cancel: {
                        if (app.getSessionManager().getSessionState().hasFlag(8192)) {
                            if (job.status.code >= 3) {
                                return false;
                            } else if (job.timing.cancelledAt != 0) {
                                return false;
                            }
                        }
                    }
                    break;

                }

                AbstractQuanetro tm = app.getJobSource().getActiveQuanetro();
                if (tm != null && !tm.isEnabled() && tm.hasTrip()) {
                    switch (control) {
                        case deliver:
                            return false;
                        case cancel:
                            if (job.status.code >= 3) {
                                return false;
                            }
                            break;
                    }
                }
                return true;
            }
        });

        editDestButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentJob != null) {
                    try {
                        // jobid goes into userdata so handleActivityResult can match the result
                        // against the job then shown.
                        Intent intent = new Intent(host.getActivity(), DriverApp.resolveClass(DestinationSelectActivity.class));
                        JsonObject2 userData = new JsonObject2();
                        userData.put("jobid", currentJob.id);
                        intent.putExtra("userdata", userData.toString());
                        host.getActivity().startActivityForResult(intent, 2);
                    } catch (JsonException ex) {
                        // If building the JSON fails, the trace is printed and no activity is
                        // started.
                        ex.printStackTrace();
                    }
                }
            }
        });

        passengerFullscreenButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentJob != null) {
                    // Opens the signature screen with the job's info text as its title and the
                    // session's signatureSubtitle.
                    Intent intent = new Intent(host.getActivity(), DriverApp.resolveClass(SignatureActivity.class));
                    intent.putExtra("title", currentJob.info.text);
                    intent.putExtra("subtitle", driverApp.getSessionManager().getSessionState().signatureSubtitle);
                    host.getActivity().startActivity(intent);
                }
            }
        });
    }

    public void resetView() {
        clearJob();

    }

    /**
     * Type 3 gives the pick-up name, 4 the destination name and 5 the to_text of the leg at
     * legIndex. Only type 5 checks currentJob itself; the click handlers check it before calling.
     * A job without legs, a JSON error or an unknown type gives null.
     */
    String getLegText(int type) {
        JsonObject2 jsleg;
        switch (type) {
            case 3:
                return currentJob.details.fromName;
            case 4:
                return currentJob.details.toName;
            case 5:
                if (currentJob == null || currentJob.details.legs == null) {
                    return null;
                }

                try {
                    jsleg = currentJob.details.legs.getArray("legs").getObject(legIndex);
                    return jsleg.getString("to_text");
                } catch (JsonException ex) {
                    ex.printStackTrace();
                    return null;
                }
            default:
                return null;
        }
    }

    /**
     * Mirrors getLegText: the pick-up point, the destination point, or a point built from the "to"
     * object of the leg at legIndex; null in the same cases.
     */
    GeoPoint getLegLocation(int type) {
        JsonObject2 jsleg;
        switch (type) {
            case 3:
                return currentJob.details.from;
            case 4:
                return currentJob.details.to;
            case 5:
                if (currentJob == null || currentJob.details.legs == null) {
                    return null;
                }

                try {
                    jsleg = currentJob.details.legs.getArray("legs").getObject(legIndex);
                    return new GeoPoint(jsleg.getObject("to"));
                } catch (JsonException ex) {
                    ex.printStackTrace();
                    return null;
                }
            default:
                return null;
        }

    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    public void onPause() {
        // Stops the controls helper's close updater while the host is paused.
        controlsHelper.stopCloseUpdater();
    }

    @Override
    public void onLocationChanged(Location location) {

        // A null location skips the distance update but is still passed on to controlsHelper
        // below. The position is written in place into geoHelper's current position.
        if (location != null) {
            geoHelper.getCurrentPosition().latitude = location.getLatitude();
            geoHelper.getCurrentPosition().longitude = location.getLongitude();
            if (currentJob != null && currentJob.details != null) {
                distance = geoHelper.distanceTo(currentJob.details.from);
                jobInfoUpdater.showPickupDistance(distance);
            }
        }
        controlsHelper.onLocationChanged(location);
    }

    /**
     * Same as the two-argument constructor, with a default style.
     */
    @SuppressLint("NewApi")
    public ActiveJobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }
}
