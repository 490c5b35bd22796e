package tracking;

import app.jobs.SessionManager;

import com.cyridor.driver.app.DriverApp;

import meter.FareRate;
import meter.MinimumPriceMeterModel;
import quanetro.QuanetroEngine;
import rentenex.InAppQuanetro;
import updates.FareUpdater;

/**
 * Builds the in-app meter's updater over the application's location fixes, ticking on server
 * time; null while the application has no engine. (Written by the taximeter helper; it waits here
 * for DriverApp and SessionManager.)
 */
public class FareUpdaterFactory {
    public static FareUpdater create(InAppQuanetro.TrackingSource source, MinimumPriceMeterModel model, FareRate rate) {
        QuanetroEngine engine = DriverApp.getInstance().getQuanetroEngine();
        if (engine == null) return null;
        return new FareUpdater(engine.getFixProvider(), model, rate) {
            @Override
            protected long now() {
                return SessionManager.currentServerTime();
            }
        };
    }
}
