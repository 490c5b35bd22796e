package driverevents;

/**
 * Events the app offers to registered event executors (see app.obnedex.EventDispatcher).
 */
public class DriverEvents {
    public enum Event {
        CALL_CLIENT("call_client");

        private final String name;

        Event(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
