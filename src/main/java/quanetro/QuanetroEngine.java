package quanetro;

import quanetro.location.FixProvider;

/**
 * The in-app meter's source of location fixes, made once by the application.
 */
public class QuanetroEngine {
    final FixProvider fixProvider;
    final Object routeProvider;
    final Object userInfo;

    public QuanetroEngine(FixProvider fixProvider, Object routeProvider, Object userInfo) {
        this.fixProvider = fixProvider;
        this.routeProvider = routeProvider;
        this.userInfo = userInfo;
    }

    public FixProvider getFixProvider() {
        return fixProvider;
    }
}
