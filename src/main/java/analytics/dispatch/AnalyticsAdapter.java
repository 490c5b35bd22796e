/*
 * Shares one factory that builds a new AnalyticsAdapterImpl from session and app info on each
 * create call; the result is an EventAdapter, so it can join a tracker's adapter chain.
 */
package analytics.dispatch;

import app.sdk.info.AppInfo;
import app.user.SessionInfo;

public interface AnalyticsAdapter extends EventTracker2.EventAdapter {
    Factory FACTORY = Factory.INSTANCE;

    final class Factory {
        static final AnalyticsAdapter.Factory INSTANCE = new AnalyticsAdapter.Factory();


        public final AnalyticsAdapter create(SessionInfo userInfo,
                                             AppInfo appInfo) {
            return new AnalyticsAdapterImpl(userInfo, appInfo);
        }

        private Factory() {
        }
    }
}
