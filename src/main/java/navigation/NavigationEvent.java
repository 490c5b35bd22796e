package navigation;

/**
 * Events about the vehicle that configured actions can follow (app.obnedex.EventDispatcher).
 */
public enum NavigationEvent {
    VEHICLE_FREE("vehicle_free"),
    VEHICLE_NOTFREE("vehicle_notfree");

    private final String code;

    NavigationEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
