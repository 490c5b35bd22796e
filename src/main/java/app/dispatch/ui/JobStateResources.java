package app.dispatch.ui;

import android.content.res.Resources;

import com.cyridor.dispatch.x.R;

import app.util2.TimeFormatter;

/**
 * The words TimeFormatter writes (units, "ASAP", the day format), read from the app's strings.
 */
public class JobStateResources implements TimeFormatter.StringResolver {
    private final Resources resources;

    public JobStateResources(Resources resources) {
        this.resources = resources;
    }

    @Override
    public String resolve(TimeString type) {
        switch (type) {
            case second_short: return resources.getString(R.string.time_second_short);
            case second_long: return resources.getString(R.string.time_second_long);
            case seconds_long: return resources.getString(R.string.time_seconds_long);
            case minute_short: return resources.getString(R.string.time_minute_short);
            case minute_long: return resources.getString(R.string.time_minute_long);
            case minutes_long: return resources.getString(R.string.time_minutes_long);
            case hour_short: return resources.getString(R.string.time_hour_short);
            case hour_long: return resources.getString(R.string.time_hour_long);
            case hours_long: return resources.getString(R.string.time_hours_long);
            case asap: return resources.getString(R.string.time_asap);
            default: return resources.getString(R.string.time_format_day_of_month);
        }
    }
}
