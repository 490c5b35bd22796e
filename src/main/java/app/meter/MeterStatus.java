/*
 * Holds a meter's current state and a timestamp; a new status starts as VACANT with timestamp 0.
 */
package app.meter;

import meter.MeterStrings;

public class MeterStatus {
    public enum MeterState {

        /**
         * Each state stores the int constant from MeterStrings passed here.
         */
        VACANT(MeterStrings.vacant), HIRED(MeterStrings.hired), TIMEOFF(MeterStrings.time_off), OFF_DUTY(MeterStrings.off_duty), DISABLED(MeterStrings.disabled);

        private final int code;

        MeterState(int code) {
            this.code = code;
        }

    }

    private long timestamp;
    private MeterState status = MeterState.VACANT;

    public MeterState getStatus() {
        return status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStatus(MeterState status) {
        this.status = status;
    }
}
