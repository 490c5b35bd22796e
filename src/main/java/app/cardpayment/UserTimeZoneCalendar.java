/*
 * Supplies Calendar instances in the user's time zone. It starts from the device default and
 * switches whenever the observed user config changes. The observer runs on the given dispatcher
 * and writes a volatile field, which invoke reads from any thread.
 */
package app.cardpayment;

import app.observable.Observable;
import app.observable.Observer;
import app.thread.Dispatcher;

import com.torlatro.android.entities.UserConfig;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.functions.Function0;

public final class UserTimeZoneCalendar implements Function0<Calendar> {
    /**
     * The field is volatile so that a zone written on the dispatcher thread is seen by callers of
     * invoke on other threads.
     */
    private volatile TimeZone timeZone;
    private Observer<UserConfig> timeZoneListener;

    public UserTimeZoneCalendar(Observable<UserConfig> config, Dispatcher dispatcher) {
        this.timeZone = TimeZone.getDefault();
        Observer<UserConfig> observer = new Observer<UserConfig>() {
            @Override
            public void onEvent(UserConfig config) {
                // A null config falls back to the device default zone, and a non-null config takes
                // its user info's zone.
                UserTimeZoneCalendar.setTimeZone(UserTimeZoneCalendar.this, config == null ? TimeZone.getDefault()
                        : config.getUserInfo().getTimeZone());
            }
        };
        this.timeZoneListener = observer;
        config.addObserverWithContext(this.timeZoneListener, dispatcher);
    }

    public static final void setTimeZone(UserTimeZoneCalendar instance, TimeZone zone) {
        instance.timeZone = zone;
    }

    @Override
    public Calendar invoke() {
        // Each call builds a new Calendar, and Locale.US keeps locale-dependent week rules the
        // same whatever the device locale is.
        return Calendar.getInstance(timeZone, Locale.US);
    }
}
