/*
 * Extends the base quanetro screen with its own layout, a driver header and a meter status line.
 * onCreate binds the extra views through ButterKnife and fades in the driver avatar once it has
 * loaded. It also fills the company, name, vehicle and plate texts from session and job data, and
 * hooks the status view to open QuanetroStatusInfoActivity. Each updateDisplay call runs the base
 * refresh, then rewrites the status text and shows the info icon only when the attached meter has
 * a tariff. onDestroy unbinds the views, which nulls them for any late callback.
 */
package com.cyridor.driver.app.quanetro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.quanetro.activity.components.CircularImageView;

import app.quanetro.MeterView;

import model.User;
import model.Vehicle;

/**
 * Adds a status line, a driver and vehicle header and a status-info shortcut to the base quanetro
 * screen.
 */
public class ExtendedQuanetroActivity extends QuanetroActivity
{
    @BindView(R.id.activity_quanetro_status_text_view_status) TextView              textStatus;

    @BindView(R.id.activity_quanetro_driver_image_view_driver) CircularImageView imageDriver;
    @BindView(R.id.activity_quanetro_driver_company) TextView              textCompany;
    @BindView(R.id.activity_quanetro_driver_name) TextView              textName;
    @BindView(R.id.activity_quanetro_driver_vehicle) TextView              textVehicle;

    @BindView(R.id.activity_quanetro_driver_license_plate) TextView              textLicensePlate;

    @BindView(R.id.activity_quanetro_view_status) View                   viewStatus;

    @BindView(R.id.activity_quanetro_text_material_icon_status) View iconStatusInfo;

    /**
     * Set by whichever of onCreate or updateDisplay binds first; the null checks keep the views
     * from being bound twice.
     */
    private Unbinder unbinder;

    /**
     * Maps the meter to a status string. With no attached meter it gives "-". In run mode the
     * movement decides, and a null movement counts as Moving; in any other mode the mode itself
     * decides. Example: an attached meter in run mode with movement traffic gives the
     * Standing_still string. Any mode or movement not matched falls through to "-".
     */
    private String describeStatus()
    {
        final MeterView meter = meterController.getMeter();
        if (meter == null || !meter.isAttached())
        {
            return "-";
        }
        else if (meter.getMode() == CoreMeterState.Mode.run)
        {
            final CoreMeterState.MovementType movement = meter.getMovement();
            if (movement == null)
            {
                return getString(R.string.Moving);
            }
            else
            {
                switch (movement)
                {
                case moving:
                    return getString(R.string.Moving);
                case traffic :
                    return getString(R.string.Standing_still);
                }
            }
        }
        else
        {
            switch (meter.getMode())
            {
            case stop:
                return getString(R.string.Stopped);
            case pause:
                return getString(R.string.Paused);
            case wait:
                return getString(R.string.Waiting);
            }
        }
        return "-";
    }

    @Override
    public void updateDisplay()
    {
        super.updateDisplay();

        // updateDisplay can run before this class's onCreate binds the views, because
        // super.onCreate already registers the state listener. So binding is done here as well
        // when it is still missing.
        if (unbinder == null)
            unbinder = ButterKnife.bind(this);

        final MeterView meter = meterController.getMeter();
        boolean isMeterAttached = meter != null && meter.isAttached();
        // The info icon uses the same tariff check as the status click handler, but also requires
        // the meter to be attached.
        boolean isFareVisible = isMeterAttached && meter.getTariff() != null;

        try
        {
            textStatus.setText(describeStatus());
            iconStatusInfo.setVisibility(isFareVisible ? View.VISIBLE : View.GONE);
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public void initLayout()
    {
        // Called from the base onCreate, so this layout replaces activity_quanetro before the base
        // class looks up its views by id.
        setContentView(R.layout.activity_extended_quanetro);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (unbinder == null)
            unbinder = ButterKnife.bind(this);

        User driverInfo = appConfig.getDriverInfo();

        if (driverInfo != null)
        {
            // The avatar is only loaded for a non-empty avatarId; otherwise imageDriver keeps its
            // state from the layout.
            if (driverInfo.avatarId != null && driverInfo.avatarId.length() > 0)
            {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(0)
                        .cacheInMemory(true)
                        .build();

                String url = "https://res3.fleet-media.example/Resources/v1/avatar/" + driverInfo.avatarId;
                final Activity activity = ExtendedQuanetroActivity.this;

                // Alpha 0 hides the image until the fade-in in onLoadingComplete raises it to 1.
                ViewCompat.setAlpha(ExtendedQuanetroActivity.this.imageDriver, 0);

                // Fade the driver avatar in once it has loaded; the current view is read again when the load completes.
                ImageLoader.getInstance().displayImage(url, ExtendedQuanetroActivity.this.imageDriver, options,
                    new ImageLoadingListener()
                    {
                        @Override
                        public void onLoadingStarted(String imageUri, View view)
                        {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view)
                        {
                        }

                        @Override
                        public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage)
                        {

                            // The load finishes asynchronously, so the activity may already be
                            // closing.
                            if (activity.isFinishing())
                                return;

                            final ImageView imageView = ExtendedQuanetroActivity.this.imageDriver;
                            if (imageView != null)
                            {
                                // After a 100 ms delay the finishing check and the field are read
                                // again, since onDestroy's unbind may have set imageDriver to null
                                // in between. The image then fades from 0 to 1 over 500 ms with
                                // deceleration.
                                imageView.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (activity.isFinishing())
                                            return;

                                        if (ExtendedQuanetroActivity.this.imageDriver != null)
                                        {
                                            ExtendedQuanetroActivity.this.imageDriver.setVisibility(View.VISIBLE);
                                            ViewCompat.animate(ExtendedQuanetroActivity.this.imageDriver)
                                                .alpha(1.0f)
                                                .setDuration(500)
                                                .setInterpolator(new DecelerateInterpolator())
                                                .start();

                                        }
                                    }
                                }, 100);
                            }
                        }
                    });
            }
        }

        // Both header conditions compare against 1 as given. The company and name lines need the
        // first condition; the vehicle line needs both.
        boolean showCompanyName = appConfig.getSessionMode() == 1;
        boolean showSetVehicle = meterService.getDriverState() == 1;

        // All four texts start INVISIBLE, which keeps their layout space, and each is shown only
        // once its value is known.
        textCompany.setVisibility(View.INVISIBLE);
        textName.setVisibility(View.INVISIBLE);
        textVehicle.setVisibility(View.INVISIBLE);
        textLicensePlate.setVisibility(View.INVISIBLE);

        if (showCompanyName)
        {
            textCompany.setText(appConfig.getSessionState().companyName);
            textCompany.setVisibility(View.VISIBLE);
            User driver = appConfig.getDriverInfo();
            if (driver != null)
            {
                // Needs driver info but not an avatar; first and last name are joined by a single
                // space.
                textName.setText(driver.firstName + " " + driver.lastName);
                textName.setVisibility(View.VISIBLE);
            }
            if (showSetVehicle)
            {
                // A zero id from getAssignedJobs counts as no vehicle and leaves the vehicle and
                // plate lines hidden.
                int vehicleId = this.meterService.getAssignedJobs();
                if (vehicleId != 0)
                {
                    Vehicle v = appConfig.getVehicleInfo(vehicleId);
                    if (v != null)
                    {
                        int caller_id = v.callerId;
                        String name = v.name;

                        // For callerId 42 and name Cab the text reads "#42, Cab".
                        textVehicle.setText("#" + Integer.toString(caller_id) + ", " + name);
                        textVehicle.setVisibility(View.VISIBLE);

                        String plate = v.attributes.getString("plate");
                        // The plate line is shown only when the vehicle's attributes hold a plate
                        // value.
                        if (plate != null)
                        {
                            textLicensePlate.setText(plate);
                            textLicensePlate.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // The listener field is set during construction, so it already exists when onCreate
        // attaches it.
        viewStatus.setOnClickListener(statusClickListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Runs after super.onDestroy, so the base class has disposed the panel and removed the
        // state listener before the views are nulled.
        if (unbinder != null)
            unbinder.unbind();
    }

    /**
     * Opens the status info screen only when there is a meter with a tariff; a tap at any other
     * time does nothing.
     */
    private View.OnClickListener statusClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final MeterView meter = meterController.getMeter();
            if (meter != null && meter.getTariff() != null)
            {

                Intent statusIntent = new Intent(ExtendedQuanetroActivity.this,
                    QuanetroStatusInfoActivity.class);
                startActivity(statusIntent);
            }
        }
    };

}
