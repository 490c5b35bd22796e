package maps;

import com.cyridor.driver.app.DriverApp;

import app.mapsapi.MapsLoader;

/**
 * The app's maps proxy access: started once at app start, refreshed with the session's periodic
 * refresh (the zones the maps show are asked for again), and the route provider of the in-app meter.
 */
public class MapsManager {
    private final DriverApp app;
    private boolean started = false;

    public MapsManager(DriverApp app) {
        this.app = app;
    }

    public void start() {
        started = true;
    }

    public void refresh() {
        if (started && app.getSessionManager() != null && app.getSessionManager().hasSession()) {
            app.getZoneCheckInManager().requestZoneSummary();
        }
    }

    /** The maps proxy as the meter asks it for routes; null until the session named a proxy. */
    public MapsLoader getRouteProvider() {
        return DriverApp.getSharedState();
    }
}
