/*
 * Collects a dispatch job on an Android screen and posts it: pickup and drop-off picked through a
 * places search screen, passenger name and phone, notes, passenger and bag counts, and a pickup
 * time that is either immediate or scheduled. Each address change asks for a route quote. Replies
 * are tagged with an incrementing request id, so only the newest one updates the distance and
 * duration shown. On OK the form is copied into the Job and posted through the dispatch API behind
 * a progress dialog, and either reply opens the result screen. The job survives recreation as a
 * JSON string in the saved state, which onCreate parses back.
 */
package com.cyridor.dispatch.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonException;
import json.JsonObject2;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import app.jobs.DispatchController;
import app.util2.TimeFormatter;
import geo.GeoPoint;
import geo.GeoPoint2;
import model.Job;
import model.JobDetails;
import net.ResponseCallback;
import server.api.DispatchApi;
import model.Job.Address;
import geo.DistanceFormat;
import geo.GeoUtils;
import zd.QuoteService;

import java.util.ArrayList;
import java.util.Calendar;

public class CreateDispatchJobActivity extends DriverAppActivity implements ResponseCallback {
    QuoteService quoteService;
    private DispatchApi jobSubmitter;

    /**
     * Job being edited. A pickupTime of 0 means an immediate pickup, and any nonzero value means a
     * scheduled one.
     */
    Job job;
    /**
     * Reference time set in onCreate to now plus 30 minutes. Year spinner position 0 is this
     * calendar's year, so getSelectedTime and setSpinnersFromCalendar both offset by it.
     */
    Calendar calendar;

    /**
     * Lat/lon box worked out in onCreate. It stays null when neither an intent position nor saved
     * user bounds are present, or when the position JSON fails to parse.
     */
    GeoPoint boundsMin;
    GeoPoint boundsMax;
    DispatchController.UserInfo2 savedLocation;

    Button okButton;
    TextView routeText;
    Button fromButton;
    Button toButton;
    EditText infoEdit;
    EditText passengerEdit;
    EditText phoneEdit;
    RadioButton nowRadio;
    RadioButton laterRadio;
    RadioGroup whenGroup;

    Spinner yearSpinner;
    Spinner monthSpinner;
    Spinner daySpinner;
    Spinner hourSpinner;
    Spinner minuteSpinner;
    Spinner passengersSpinner;
    Spinner bagsSpinner;

    View dateLayout;

    /**
     * Non-null only from submitJob until a reply or onDestroy dismisses it.
     */
    ProgressDialog progressDialog = null;

    /**
     * Raised before each quote request and sent as its identifier. Replies carrying any other
     * value are stale and are ignored.
     */
    int requestId = 0;
    private DriverApp app;

    private void dismissProgress() {
        // Does nothing when no dialog is showing, so both reply handlers and onDestroy can call
        // it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void updateView() {
        // Only the pickup has to be valid to submit. The destination is optional.
        okButton.setEnabled(this.job.details.from.isValid());
        // A distance of 0 marks "no route" and shows a dash instead of duration and distance.
        if (job.details.distance != 0) {
            routeText.setText(TimeFormatter.formatDurationShort(job.details.duration) + ", " + DistanceFormat.formatDistance(job.details.distance));
        } else {
            routeText.setText("-");
        }
        // Date spinners are shown only for a scheduled pickup.
        dateLayout.setVisibility(job.pickupTime != 0 ? View.VISIBLE : View.GONE);
    }

    private void requestQuote() {
        // Without both ends the old route figures are cleared right away rather than waiting for a
        // reply.
        if (job.details.from.isValid() && job.details.to.isValid()) {
            QuoteService service = quoteService;
            JobDetails details2 = this.job.details;
            // Pre-increment makes the sent id equal the new requestId, so any reply still pending
            // from an earlier request no longer matches.
            service.requestQuote(details2.from, details2.to, this.quoteListener, ++this.requestId);
        } else {
            JobDetails details = this.job.details;
            details.distance = 0;
            details.duration = 0;
            details.route.clear();
            this.updateView();
        }
    }

    // Only the answer to the latest quote request is applied
    private ResponseCallback quoteListener = new ResponseCallback() {
        @Override
        public int onError(String method, Object identifier, int error) {
            // The comparison unboxes the Integer, so ids are compared by value.
            Integer i = (Integer) identifier;
            if (i == requestId) {
                JobDetails details = job.details;
                details.distance = 0;
                details.duration = 0;
                details.route.clear();
                updateView();
            }
            // Returns the error code unchanged.
            return error;
        }

        @Override
        public void onResponse(String method, Object identifier, JsonObject2 result) {
            Integer i = (Integer) identifier;
            if (i == requestId) {
                try {
                    quoteService.applyQuote(result, job.details);
                } catch (Exception e) {
                    JobDetails details = job.details;
                    details.distance = 0;
                    details.duration = 0;
                    details.route.clear();
                }
                updateView();
            }
        }

    };

    /**
     * Fills the spinner with the decimal strings min..max inclusive. selected is a position, not a
     * value: for passengers 1..8, three passengers means position 2.
     */
    private void setupSpinner(int min, int max, int selected, Spinner spinner) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = min; i <= max; i++) {
            list.add(Integer.toString(i));
        }

        ArrayAdapter<String> hourArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        hourArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(hourArrayAdapter);
        spinner.setSelection(selected);
    }


    /**
     * Runs before submitting and when saving instance state. It copies the text fields, rereads
     * the pickup time from the spinners only when scheduled, and stores the counts in the options
     * data.
     */
    public void saveFormToJob() {
        this.job.getOptions().info = infoEdit.getText().toString();
        this.job.passenger.name = passengerEdit.getText().toString();
        this.job.passenger.phone = phoneEdit.getText().toString();

        if (job.pickupTime != 0) {
            job.pickupTime = getSelectedTime();
        }
        try {
            JsonObject2 jobData = new JsonObject2();
            // The list starts at 1, so position 0 means one passenger. Bags start at 0, so their
            // position is the count.
            jobData.put("passengers", passengersSpinner.getSelectedItemPosition() + 1);
            jobData.put("bags", bagsSpinner.getSelectedItemPosition());
            this.job.getOptions().setData(jobData);
        } catch (JsonException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds epoch milliseconds in the default time zone. Starting from 0 leaves seconds and
     * milliseconds at zero.
     */
    long getSelectedTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(0);
        // Position 1 means the year after the reference year.
        c.set(Calendar.YEAR, this.yearSpinner.getSelectedItemPosition() + this.calendar.get(Calendar.YEAR));
        // Calendar.MONTH is 0-based, so the position of the 1..12 list maps directly.
        c.set(Calendar.MONTH, this.monthSpinner.getSelectedItemPosition());
        // Calendar is lenient by default, so a day past the month's length carries into the
        // following month.
        c.set(Calendar.DAY_OF_MONTH, 1 + this.daySpinner.getSelectedItemPosition());
        c.set(Calendar.HOUR_OF_DAY, this.hourSpinner.getSelectedItemPosition());
        c.set(Calendar.MINUTE, this.minuteSpinner.getSelectedItemPosition());
        return c.getTimeInMillis();
    }

    /**
     * The reply comes back through this activity's onResponse or onError.
     */
    public void submitJob() {
        this.saveFormToJob();

        this.jobSubmitter.postJob(this.job, this);
        this.progressDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.Submitting_ppp), true);
    }

    /**
     * Inverse of getSelectedTime, turning calendar fields back into spinner positions.
     */
    void setSpinnersFromCalendar(Calendar c) {
        this.yearSpinner.setSelection(c.get(Calendar.YEAR) - this.calendar.get(Calendar.YEAR));
        this.monthSpinner.setSelection(c.get(Calendar.MONTH));
        this.daySpinner.setSelection(c.get(Calendar.DAY_OF_MONTH) - 1);
        this.hourSpinner.setSelection(c.get(Calendar.HOUR_OF_DAY));
        this.minuteSpinner.setSelection(c.get(Calendar.MINUTE));
    }

    @Override
    public int onError(String requestName, Object identifier, int statusCode) {
        this.dismissProgress();
        Intent intent = new Intent(this, DriverApp.resolveClass(CreateJobResultActivity.class));
        intent.putExtra("result", statusCode);
        this.startActivity(intent);
        return statusCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    try {
                        // On a JSON error the old address stays in place, but a quote is still
                        // requested.
                        JsonObject2 jo = new JsonObject2(data.getStringExtra("address_json"));
                        Address address = new Address();
                        address.name = jo.getString("name");
                        GeoPoint p = new GeoPoint2(jo.getArray("coords")).toGeoPoint();
                        this.fromButton.setText(address.name);
                        job.details.fromName = address.name;
                        job.details.from = p;
                    } catch (JsonException e) {
                        e.printStackTrace();
                    }
                    this.requestQuote();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    try {
                        JsonObject2 jo = new JsonObject2(data.getStringExtra("address_json"));
                        Address address = new Address();
                        address.name = jo.getString("name");
                        GeoPoint p = new GeoPoint2(jo.getArray("coords")).toGeoPoint();
                        this.toButton.setText(address.name);
                        this.job.details.toName = address.name;
                        this.job.details.to = p;
                    } catch (JsonException e) {
                        e.printStackTrace();
                    }
                    this.requestQuote();
                }
                break;
        }
        // Runs for any request code, including a cancelled search.
        this.updateView();
    }

    @Override
    public void onCreate(Bundle inData) {
        super.onCreate(inData);

        this.app = (DriverApp) this.getApplicationContext();

        // Set only when recreated. A parse failure leaves job null, and the next block then
        // creates a fresh one.
        if (inData != null) {
            try {
                JsonObject2 jo = new JsonObject2(inData.getString("job"));
                this.job = new Job(jo);
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }

        if (this.job == null) {
            this.job = Job.create();
            // Gives the new job an empty route list, which requestQuote and the quote listener
            // clear.
            this.job.details.route = new ArrayList<>();
        }

        this.jobSubmitter = new DispatchApi(app.getNetworkManager());
        this.quoteService = new QuoteService(this.app.getServerSettings().quote_server, this.app.getNetworkManager());

        this.savedLocation = this.app.getDispatchController().getUserInfo();

        String jsonstr = this.getIntent().getStringExtra("jsonpos");
        if (jsonstr != null) {
            // Search bounds: the given radius around the given position
            try {
                // Measures one degree of longitude (d2e) and of latitude (d2ne) at p. Dividing the
                // radius by each gives half-widths in degrees. If one degree of latitude measures
                // 111000 and the radius is 50000, dx is about 0.45. The radius must use the same
                // unit as GeoUtils.distance.
                GeoPoint p = new GeoPoint(new JsonObject2(jsonstr));
                GeoPoint p2 = new GeoPoint(p.lat, p.lon + 1);
                GeoPoint p3 = new GeoPoint(p.lat + 1, p.lon);
                double d2e = GeoUtils.distance(p, p2);
                double d2ne = GeoUtils.distance(p, p3);
                // Defaults to 50000.0 when the intent has no radius.
                double d = this.getIntent().getDoubleExtra("radius", 50000.0);
                double dx = d / d2ne;
                double dy = d / d2e;
                this.boundsMin = new GeoPoint(p.lat - dx, p.lon - dy);
                this.boundsMax = new GeoPoint(p.lat + dx, p.lon + dy);
            } catch (JsonException e) {
                e.printStackTrace();
            }
        } else if (this.savedLocation != null && this.savedLocation.bounds != null && this.savedLocation.maxBounds != null) {
            // Grows the saved box by half its size on each side. With bounds lat 10 and maxBounds
            // lat 12, dxm is 1 and the result spans 9 to 13.
            double dxm = (this.savedLocation.maxBounds.lat - this.savedLocation.bounds.lat) * 0.5;
            double dym = (this.savedLocation.maxBounds.lon - this.savedLocation.bounds.lon) * 0.5;
            this.boundsMin = new GeoPoint(this.savedLocation.bounds.lat - dxm, this.savedLocation.bounds.lon - dym);
            this.boundsMax = new GeoPoint(this.savedLocation.maxBounds.lat + dxm, this.savedLocation.maxBounds.lon + dym);
        }


        this.setContentView(R.layout.activity_create_dispatch_job);

        this.findViewById(R.id.act_createjob_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The listeners below need the activity as Intent context, because inside them "this" is
        // the listener.
        final CreateDispatchJobActivity activity = this;

        this.fromButton = (Button) this.findViewById(R.id.act_cj_from_btn);
        this.fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PlacesSearchActivity.class);
                // Code 1 is read back as the pickup in onActivityResult, and code 2 as the
                // drop-off.
                startActivityForResult(intent, 1);
            }
        });

        this.toButton = (Button) this.findViewById(R.id.act_cj_to_btn);
        this.toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PlacesSearchActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        this.infoEdit = (EditText) this.findViewById(R.id.act_cj_info_et);
        this.infoEdit.setText(this.job.getOptions().info);

        this.passengerEdit = (EditText) this.findViewById(R.id.act_cj_passenger_et);
        this.passengerEdit.setText(this.job.passenger.name);

        this.phoneEdit = (EditText) this.findViewById(R.id.act_cj_phone_et);
        this.phoneEdit.setText(this.job.passenger.phone);

        this.nowRadio = (RadioButton) this.findViewById(R.id.act_cj_when_now_radio);
        this.laterRadio = (RadioButton) this.findViewById(R.id.act_cj_when_later_radio);
        this.whenGroup = (RadioGroup) this.findViewById(R.id.act_cj_when_rg);

        calendar = Calendar.getInstance();
        // Default scheduled time is 30 minutes from now.
        calendar.setTimeInMillis(System.currentTimeMillis() + 30 * 60 * 1000);

        this.yearSpinner = (Spinner) this.findViewById(R.id.act_cj_year_spinner);
        // Offers only the reference year and the next one, starting at position 0.
        this.setupSpinner(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 1, 0, this.yearSpinner);

        this.monthSpinner = (Spinner) this.findViewById(R.id.act_cj_month_spinner);
        this.setupSpinner(1, 12, calendar.get(Calendar.MONTH), this.monthSpinner);

        this.daySpinner = (Spinner) this.findViewById(R.id.act_cj_day_spinner);
        this.setupSpinner(1, 31, calendar.get(Calendar.DAY_OF_MONTH) - 1, this.daySpinner);

        this.hourSpinner = (Spinner) this.findViewById(R.id.act_cj_hour_spinner);
        this.setupSpinner(0, 23, calendar.get(Calendar.HOUR_OF_DAY), this.hourSpinner);

        this.minuteSpinner = (Spinner) this.findViewById(R.id.act_cj_minute_spinner);
        this.setupSpinner(0, 59, calendar.get(Calendar.MINUTE), this.minuteSpinner);

        {
            // Counts default to 1 passenger and 0 bags when the options data lacks them.
            // Passengers are shifted by one to a spinner position.
            JsonObject2 jobData = job.getOptions().getData();
            int passengers = jobData.optInt("passengers", 1);
            int bags = jobData.optInt("bags", 0);
            this.passengersSpinner = (Spinner) this.findViewById(R.id.act_cj_passengers_spinner);
            this.setupSpinner(1, 8, passengers - 1, this.passengersSpinner);

            this.bagsSpinner = (Spinner) this.findViewById(R.id.act_cj_bags_spinner);
            this.setupSpinner(0, 6, bags, this.bagsSpinner);
        }

        this.dateLayout = this.findViewById(R.id.act_cj_date_layout);

        // Checked before the listener is attached, so the restored pickupTime is not overwritten
        // by the listener's reset.
        this.whenGroup.check(job.pickupTime != 0 ? R.id.act_cj_when_later_radio : R.id.act_cj_when_now_radio);

        if (job.pickupTime != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(job.pickupTime);
            setSpinnersFromCalendar(c);
        }


        this.whenGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching to "now" stores 0. Switching to "later" moves both pickupTime and the
                // spinners to now plus 30 minutes.
                if (whenGroup.getCheckedRadioButtonId() == R.id.act_cj_when_now_radio) {
                    job.pickupTime = 0;
                } else {
                    // Only the nonzero value matters here, because saveFormToJob replaces it with
                    // the spinner time.
                    job.pickupTime = System.currentTimeMillis() + 30 * 60 * 1000;
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis() + 30 * 60 * 1000);
                    setSpinnersFromCalendar(c);
                }
                updateView();
            }
        });


        this.okButton = (Button) this.findViewById(R.id.act_createjob_ok);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitJob();
            }
        });

        this.routeText = (TextView) this.findViewById(R.id.act_cj_route_tv);

        this.updateView();
    }

    @Override
    public void onDestroy() {
        // Dismissed so the dialog does not stay attached to a destroyed window.
        this.dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // Copies the current edits into the job first, so the "job" string read back in
            // onCreate includes them.
            this.saveFormToJob();
            outState.putString("job", job.toJson().toString());
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResponse(String requestName, Object identifier, JsonObject2 result) {
        this.dismissProgress();
        Intent intent = new Intent(this, DriverApp.resolveClass(CreateJobResultActivity.class));
        intent.putExtra("result", 0);
        intent.putExtra("data", result.toString());
        this.startActivity(intent);
        this.finish();
    }

}
