/*
 * Displays a live breakdown of the current meter: elapsed times, run, pause and waiting distances,
 * the distance, wait and traffic fare parts, and the tariff and waiting rate texts. The fragment
 * registers as a listener on the app's JobSource in onCreate. Each STATE_CHANGED notification is
 * posted to the main thread, where updateViews reads the meter and rewrites every label. Seven
 * labels are bound through the binding class and the rest are found by id in onCreateView. Both
 * onDestroyView and onDestroy remove the listener, and with no attached meter every label is
 * blanked and both rate rows are hidden.
 */
package com.cyridor.driver.app.quanetro.activity.components;

import app.quanetro.MeterView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import app.util2.TimeFormatter;

import tariff.FareTariff;

import jobsource.JobSource;

import geo.DistanceFormat;

import units.DistanceUnit;

/**
 * Shows the live quanetro breakdown: times, distances, fare parts and tariff rates. It refreshes
 * whenever the call state holder reports a state change.
 */
public class QuanetroStatusInfoFragment extends Fragment implements JobSource.StateNotifierListener {

    /**
     * Application object cast from the activity's context; it supplies the JobSource and the
     * localized word passed into the tariff rate text.
     */
    DriverApp app;

    /**
     * Captured once in onCreate, so the removal in onDestroy targets the same instance that was
     * registered.
     */
    JobSource statusSource;

    /**
     * Bound to the main looper so view updates run on the UI thread whatever thread sends the
     * notification.
     */
    Handler uiHandler;

    @BindView(R.id.fragment_quanetro_status_info_pause_time)
    TextView textPauseTime;

    @BindView(R.id.fragment_quanetro_status_info_wait_time)
    TextView textWaitTime;

    @BindView(R.id.fragment_quanetro_status_info_pause_distance)
    TextView textPauseDistance;

    @BindView(R.id.fragment_quanetro_status_info_distance_charge)
    TextView textDistanceCharge;

    @BindView(R.id.fragment_quanetro_status_info_wait_charge)
    TextView textWaitCharge;

    @BindView(R.id.fragment_quanetro_status_info_traffic_charge)
    TextView textTrafficCharge;

    @BindView(R.id.fragment_quanetro_status_info_waiting_distance)
    TextView textWaitingDistance;

    /**
     * Found by id in onCreateView rather than through the binding class, so unbind does not null
     * this field or the other looked-up views below.
     */
    TextView initialChargeText;

    TextView timeText;

    TextView distanceText;

    View tariffRateView;

    TextView tariffRateText;

    View waitingRateView;

    TextView waitingRateText;

    Button backButton;

    private Unbinder unbinder;

    @Override
    public void onStateNotified(final JobSource.StateNotifierEvent evt) {

        // Views may only be touched on the main thread, so the refresh is posted rather than run
        // here. Because it is posted, it can run after onDestroyView, when the bound labels are
        // already null.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Events other than STATE_CHANGED are ignored.
                switch (evt.getType()) {
                    case STATE_CHANGED:
                        updateViews();
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent speechIntent) {
        super.onActivityResult(requestCode, resultCode, speechIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration happens before any view exists, so an early event reaches updateViews while
        // the labels are still null.
        super.onCreate(savedInstanceState);

        uiHandler = new Handler(Looper.getMainLooper());
        app = (DriverApp) getActivity().getApplicationContext();

        statusSource = app.getJobSource();
        statusSource.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quanetro_status_info, container, false);

        // Binds only when no live binding exists; onDestroyView nulls unbinder, so a recreated
        // view is bound again.
        if (this.unbinder == null) {
            this.unbinder = ButterKnife.bind(QuanetroStatusInfoFragment.this, rootView);
        }

        this.initialChargeText = (TextView) rootView.findViewById(R.id.fragment_quanetro_status_info_initial_charge);
        this.timeText = (TextView) rootView.findViewById(R.id.fragment_quanetro_status_info_time);
        this.distanceText = (TextView) rootView.findViewById(R.id.fragment_quanetro_status_info_distance);

        this.tariffRateView = rootView.findViewById(R.id.fragment_quanetro_status_info_tariff_rate_view);
        this.tariffRateText = (TextView) rootView.findViewById(R.id.fragment_quanetro_status_info_tariff_rate);

        this.waitingRateView = rootView.findViewById(R.id.fragment_quanetro_status_info_waiting_rate_view);
        this.waitingRateText = (TextView) rootView.findViewById(R.id.fragment_quanetro_status_info_waiting_rate);

        backButton = (Button) rootView.findViewById(R.id.fragment_quanetro_status_info_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back delegates to the host activity's back handling.
                QuanetroStatusInfoFragment.this.getActivity().onBackPressed();
            }
        });
        // Re-registers after onDestroyView dropped the listener; removing first keeps the
        // registration from onCreate from being doubled if the source keeps duplicate listeners.
        statusSource.removeListener(this);
        statusSource.addListener(this);
        // Fills the new labels at once instead of waiting for the next state change.
        updateViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The listener is removed here as well because onCreate registered it independently of any
        // view.
        this.statusSource.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops updates for the view being torn down; onCreateView registers again if the view is
        // rebuilt.
        app.getJobSource().removeListener(this);

        if (this.unbinder != null) {
            this.unbinder.unbind();
            this.unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every display string starts empty and is written to its label at the end, so a missing or
     * detached meter blanks the screen instead of leaving stale values.
     */
    public void updateViews() {
        String initialCharge = "";
        String time = "";
        String pauseTime = "";
        String waitTime = "";
        String distance = "";
        String pauseDistance = "";
        String tariffRate = "";
        String waitingRate = "";
        String waitingDistance = "";

        String textDistanceChargeString = "";
        String textWaitChargeString = "";
        String textTrafficChargeString = "";
        MeterView meter = statusSource.getMeter();
        if (meter != null && meter.isAttached()) {

            FareTariff tariff = meter.getTariff();

            initialCharge = tariff.getInitialChargeText();

            tariffRate = tariff.getTariffRateText(app.getString(R.string._for));

            waitingRate = tariff.getWaitingRateText();

            // Meter values are divided by 1000 and truncated to int before clock formatting; for
            // example, 65999 becomes 65. The time label shows the total wait time value.
            time = TimeFormatter.formatDurationClock((int) (meter.getTotalWaitTime() / 1000));

            pauseTime = TimeFormatter.formatDurationClock((int) (meter.getPauseTime() / 1000));

            waitTime = TimeFormatter.formatDurationClock((int) (meter.getPaidWaitTime() / 1000));

            // Shows one decimal below 100 in the converted unit and none from 100 up. For example,
            // a converted 42.37 gives 42.4 and 250.6 gives 251, each followed by the unit symbol.
            DistanceFormat.ValueFormatter customValueFormatter = new DistanceFormat.ValueFormatter() {
                @Override
                public String format(double value, DistanceUnit unit) {
                    if (unit.convert(value) < 100)
                        return String.format("%.1f %s", unit.convert(value), unit.getSymbol());
                    else
                        return String.format("%.0f %s", unit.convert(value), unit.getSymbol());
                }
            };

            distance = DistanceFormat.format(meter.getRunDistanceKm(), DistanceFormat.Style.LONGEST, customValueFormatter);

            pauseDistance = DistanceFormat.format(meter.getPauseDistanceKm(), DistanceFormat.Style.LONGEST, customValueFormatter);

            // Fare amounts are divided by 1000 and shown with two decimals after the currency; for
            // example, 12340 becomes 12.34. String.format uses the default locale, so the decimal
            // separator follows it.
            textDistanceChargeString = String.format("%s %.2f", meter.getCurrency(), meter.getMovingFare() / 1000d);

            textWaitChargeString = String.format("%s %.2f", meter.getCurrency(), meter.getWaitFare() / 1000d);

            textTrafficChargeString = String.format("%s %.2f", meter.getCurrency(), meter.getTrafficFare() / 1000d);

            waitingDistance = DistanceFormat.format(meter.getWaitDistanceKm(), DistanceFormat.Style.LONGEST, customValueFormatter);

        }

        // Updates are skipped when the views are not available.
        try {
            this.initialChargeText.setText(initialCharge);
            this.timeText.setText(time);
            this.textPauseTime.setText(pauseTime);
            this.textWaitTime.setText(waitTime);
            this.textDistanceCharge.setText(textDistanceChargeString);
            this.textWaitCharge.setText(textWaitChargeString);
            this.textTrafficCharge.setText(textTrafficChargeString);
            this.textWaitingDistance.setText(waitingDistance);
            this.distanceText.setText(distance);
            this.textPauseDistance.setText(pauseDistance);
            this.tariffRateText.setText(tariffRate);
            this.waitingRateText.setText(waitingRate);

            // Rate rows are hidden while their rate text is empty and shown otherwise.
            if (tariffRate.trim().length() == 0) {
                tariffRateView.setVisibility(View.GONE);
            } else {
                tariffRateView.setVisibility(View.VISIBLE);
            }

            if (waitingRate.trim().length() == 0) {
                waitingRateView.setVisibility(View.GONE);
            } else {
                waitingRateView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {

        }
    }


}
