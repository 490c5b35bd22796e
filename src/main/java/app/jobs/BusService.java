package app.jobs;

import android.os.Handler;
import android.os.Looper;

import com.cyridor.driver.app.DriverApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bus service's clock: the wall-clock time of a stop call, and a tick every minute so the bus
 * screens recompute what is late (listeners hear EVENT_TICK).
 */
public class BusService {
    public interface RefreshListener {
        void onRefreshNeeded(int eventType);
    }

    public static final int EVENT_TICK = 1;
    static final long TICK = 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<RefreshListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (RefreshListener listener : listeners) {
                listener.onRefreshNeeded(EVENT_TICK);
            }
            handler.postDelayed(this, TICK);
        }
    };

    public BusService(DriverApp app) {
    }

    public void addListener(RefreshListener listener) {
        if (listeners.addIfAbsent(listener) && listeners.size() == 1) {
            handler.postDelayed(tick, TICK);
        }
    }

    /** Forgets the listeners' schedule: the ticking starts again with the next listener. */
    public void clear() {
        handler.removeCallbacks(tick);
        if (!listeners.isEmpty()) {
            handler.postDelayed(tick, TICK);
        }
    }

    /** "HH:mm" of a moment (ms since the epoch). */
    public String clockAt(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
