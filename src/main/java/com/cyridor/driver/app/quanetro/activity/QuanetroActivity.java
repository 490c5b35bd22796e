/*
 * Base meter screen that connects the app's job, session, dispatch and location services to a set
 * of views and keeps them in step. onCreate fetches the services, sets the layout through
 * initLayout and looks up the views. It then builds the job-controls helper with its job lookup
 * and control filter, builds the button panel on a four-column grid, and registers for JobSource
 * state notifications last. Notifications are handled on the UI thread and refresh only what the
 * event type affects. onResume and onPause attach and detach the job-control and status-bar
 * listeners, and onResume redraws everything through refreshAll.
 */
package com.cyridor.driver.app.quanetro.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.format.NumberFormats;
import app.dispatch.ui.StatusBarView;
import app.jobs.JobController;
import app.jobs.JobManager;
import app.jobs.SessionManager;
import app.quanetro.MeterView;
import app.rentenex.QuanetroButtonsPanel;
import app.util2.TimeFormatter;

import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.config.menu.JobButton;
import com.cyridor.common.data.config.menu.MenuButton;
import com.cyridor.common.data.job.fare.FareComponentTypes;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.app.job.JobControlsHelper;

import model.Job;

import rentenex.AbstractQuanetro;

import jobsource.JobSource;

import geo.DistanceFormat;
import gps.GpsSource;

import units.DistanceUnit;

/**
 * Base quanetro screen. It shows time, fare, distance and tariff for the attached meter, plus the
 * button grid and job controls, and refreshes on JobSource notifications.
 */
public class QuanetroActivity extends DriverAppActivity implements JobSource.StateNotifierListener
{
    DriverApp                   driverApp;

    SessionManager              appConfig;
    JobController meterService;
    JobManager          jobManager;

    GpsSource                  eventBus;

    QuanetroButtonsPanel buttonsController;

    JobSource meterController;

    com.cyridor.driver.payment.PaymentChoices paymentCalculator;

    View noActiveJobView;
    View activeJobView;

    RecyclerView controlsView;
    GridLayoutManager gridLayout;
    View jobControlsView;
    JobControlsHelper jobControls;

    ViewGroup statusBarHolder;
    StatusBarView statusBarController;

    TextView timeText;
    TextView currencyText;
    TextView fareText;
    TextView distanceUnitText;
    TextView distanceText;
    TextView tariffNameText;
    TextView scheduleNameText;

    /**
     * Full redraw, used on resume: meter values first, then the button grid, the active or idle
     * views, and finally the job control states.
     */
    public void refreshAll()
    {
        updateDisplay();
        refreshButtons();
        updateVisibility();
        jobControls.refreshButtonStates();
    }

    public void refreshButtons()
    {
        buttonsController.refresh(appConfig.getDriverAppConfig(), meterController);
    }

    /**
     * Starts from idle defaults (zero clock, zero fare with two decimals, distance "0.0", empty
     * labels) and replaces them only for an attached meter. Subclasses extend this and call it
     * first.
     */
    public void updateDisplay()
    {
        String time = TimeFormatter.formatClockHms(0);
        String cost = NumberFormats.formatWithDecimals(0L, 2);
        String currency = "";
        String distanceUnit = "";
        String distance = "0.0";
        String tariffName = "";
        String tariffCode = "";

        MeterView meter = meterController.getMeter();

        if (meter != null && meter.isAttached())
        {
            // Total wait time is divided by 1000 and truncated to an int before clock formatting;
            // 90500 becomes 90.
            time = TimeFormatter.formatClockHms((int) (meter.getTotalWaitTime() / 1000));
            currency = meter.getCurrency().toUpperCase();
            tariffName = meter.getTariffName();
            tariffCode = meter.getTariffCode();

            DriverApp.fromActivity(this);
            // The shown fare is the tot of the trip_meter fare component, computed from the
            // meter's total fare and tariff id, not the raw meter fare.
            cost = NumberFormats.formatWithDecimals(paymentCalculator.computeComponentById(FareComponentTypes.trip_meter.id,
                meter.getTotalFare(), 0.0d, Integer.toString(meter.getTariffId())).tot, 2);

            DistanceFormat fmt = DistanceFormat.getInstance();
            distanceUnit = fmt.getUnits().getLabel();
            distance = DistanceFormat.format(meter.getRunDistanceKm(),
                DistanceFormat.Style.LONGEST, new DistanceFormat.DistanceFormatter()
                {
                    @Override
                    public String format(double kilometers, DistanceUnit units)
                    {
                        // Values below 100 in the display unit keep one decimal and larger ones
                        // keep none: 12.34 shows as "12.3" and 150.6 as "151". String.format uses
                        // the default locale, so the decimal mark follows the device.
                        double converted = units.convert(kilometers);
                        if (converted < 100d)
                            return String.format("%.1f", converted);
                        else
                            return String.format("%.0f", converted);
                    }
                });
        }

        try
        {
            timeText.setText(time);
            currencyText.setText(currency);
            fareText.setText(cost);
            distanceUnitText.setText(distanceUnit);
            distanceText.setText(distance);
            tariffNameText.setText(tariffName);
            scheduleNameText.setText(tariffCode);
        }
        catch (NullPointerException e)
        {
        }

    }

    public void updateVisibility()
    {
        // The grid appears only when a job is active and the panel has at least one button; with
        // no items it stays gone even during a job.
        boolean isJobActive = meterController.isJobActive();
        this.noActiveJobView.setVisibility(isJobActive ? View.GONE : View.VISIBLE);
        this.activeJobView.setVisibility(isJobActive ? View.VISIBLE : View.GONE);
        this.controlsView.setVisibility(isJobActive && buttonsController.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Subclasses override this to use another layout. The override must call setContentView,
     * because onCreate looks up views right after it.
     */
    public void initLayout()
    {
        setContentView(R.layout.activity_quanetro);
    }

    @Override
    public void onStateNotified(final JobSource.StateNotifierEvent event)
    {
        // Views are touched only on the UI thread, so handling is moved there and skipped once the
        // activity is finishing.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                    return;
                switch (event.getType())
                {
                // Command changes affect the button grid and its visibility; state changes affect
                // the meter values and the active or idle views; other events are ignored.
                case COMMANDS_CHANGED:
                    refreshButtons();
                    updateVisibility();

                    break;
                case STATE_CHANGED:
                    updateDisplay();
                    updateVisibility();
                    break;
                default:
                    break;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.driverApp = DriverApp.fromActivity(this);
        this.meterController = this.driverApp.getJobSource();
        this.appConfig = this.driverApp.getSessionManager();
        this.meterService = this.driverApp.getDriverManager();
        this.jobManager = this.driverApp.getDispatchManager();
        this.eventBus = this.driverApp.getLocationService();

        // Needs meterService, so it is created after the services are fetched.
        this.paymentCalculator = new com.cyridor.driver.payment.PaymentChoices(this.meterService.getQuanetroConfig());

        // The layout must be set before the findViewById calls below; a subclass's override runs
        // here.
        initLayout();

        noActiveJobView = findViewById(R.id.noActiveJob);
        activeJobView = findViewById(R.id.activeJob);
        controlsView = (RecyclerView) findViewById(R.id.controls);
        controlsView.setHasFixedSize(false);

        jobControlsView = findViewById(R.id.job_controls);
        jobControls = new JobControlsHelper(this, driverApp, jobControlsView, new JobControlsHelper.JobProvider()
        {
            @Override
            public Job getJob()
            {
                MeterView meter = meterController.getMeter();
                // The attached meter's start time is used as the job id for the lookup; with no
                // attached meter there is no job.
                if (meter != null && meter.isAttached())
                    return jobManager.getJobById(meter.getStartTime());
                return null;
            }
        }, new JobControlsHelper.ControlFilter()
        {
            @Override
            public boolean allows(JobButton.JobControl control, Job job)
            {
                // Controls are only ever allowed in ExtendedQuanetroActivity; the base screen
                // filters out every one.
                if (!(QuanetroActivity.this instanceof ExtendedQuanetroActivity))
                    return false;

                // The wait control is never shown, whatever the menu says.
                if (control == JobButton.JobControl.wait)
                    return false;

                AbstractQuanetro tm = QuanetroActivity.this.driverApp.getJobSource().getQuanetro();

                // When a quanetro exists but is disabled, deliver is hidden, and cancel is hidden
                // at status code 3.
                if (tm != null && !tm.isEnabled())
                {
                    switch (control)
                    {
                    case deliver :
                        return false;
                    case cancel:
                        if (job.status.code == 3)
                            return false;
                        break;
                    default:
                        break;
                    }
                }

                // With session flag 8192 set, cancel is hidden once the job's status code is 3 or
                // more, or once its finished time is non-zero.
                switch (control)
                {
                case cancel:
                    if (driverApp.getSessionManager().getSessionState().hasFlag(8192))
                    {
                        if (job.status.code >= 3)
                            return false;
                        if (job.times.finished != 0L)
                            return false;
                    }
                    break;
                }

                // A JobButton for this control in the quanetro menu's custom buttons decides
                // through its enabled flag; the first match wins.
                DriverAppConfig.Menu menu = appConfig.getDriverAppConfig().menus.quanetro;
                if (menu != null && menu.custom_buttons != null)
                {
                    for (MenuButton btn_ : menu.custom_buttons)
                    {
                        if (btn_ instanceof JobButton)
                        {
                            JobButton btn = (JobButton) btn_;
                            if (btn.id == control)
                            {
                                return btn.enabled;
                            }
                        }
                    }
                }

                // With no matching menu button, only deliver and cancel are allowed. Example:
                // cancel with an enabled quanetro, flag 8192 unset and no custom cancel button
                // reaches this point and returns true.
                switch (control)
                {
                case deliver :
                    return true;
                case cancel :
                    return true;
                default :
                    return false;
                }
            }
        });

        statusBarHolder = (ViewGroup) findViewById(R.id.statusbar_holder);
        statusBarController = new StatusBarView(driverApp, this, statusBarHolder);

        // Four columns. The last panel argument is true only for the base class, not for
        // ExtendedQuanetroActivity.
        gridLayout = new GridLayoutManager(QuanetroActivity.this, 4);
        controlsView.setLayoutManager(gridLayout);
        buttonsController = new QuanetroButtonsPanel(this, controlsView, meterService,
            !(QuanetroActivity.this instanceof ExtendedQuanetroActivity));

        timeText = (TextView) findViewById(R.id.activity_quanetro_text_view_time);
        currencyText = (TextView) findViewById(R.id.activity_quanetro_text_view_currency);
        fareText = (TextView) findViewById(R.id.activity_quanetro_text_view_fare);
        distanceUnitText = (TextView) findViewById(R.id.activity_quanetro_text_view_distance_unit);
        distanceText = (TextView) findViewById(R.id.activity_quanetro_text_view_distance);
        tariffNameText = (TextView) findViewById(R.id.activity_quanetro_text_view_tariff_name);
        scheduleNameText = (TextView) findViewById(R.id.activity_quanetro_text_view_schedule_name);

        // Registered last, so notifications handled on the UI thread find all views and
        // controllers already set.
        meterController.addListener(this);
    }

    @Override
    public void onDestroy()
    {
        // The panel is disposed and the state listener removed only here, not in onPause, so state
        // notifications keep arriving while paused.
        buttonsController.dispose();
        meterController.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Undoes onResume's listener registrations and stops the close updater, so nothing updates
        // the job controls or status bar while paused.
        statusBarController.detachListeners();
        jobManager.removeListener(jobControls);
        meterService.removeListener(jobControls);
        eventBus.removeListener(jobControls);
        jobControls.stopCloseUpdater();

        driverApp.getSipBackend().removeStatusListener(statusBarController);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        statusBarController.attachListeners();

        eventBus.addListener(jobControls);
        meterService.addListener(jobControls);
        jobManager.addListener(jobControls);

        driverApp.getSipBackend().addStatusListener(statusBarController);
        // These listeners were off while paused, so a full redraw after registering them again
        // brings the screen up to date.
        refreshAll();
    }
}
