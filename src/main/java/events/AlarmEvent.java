package events;

import model.Alarm;

/**
 * The panic alarm changed on the server (posted with the session's updates).
 */
public class AlarmEvent {
    public final Alarm alarm;

    public AlarmEvent(Alarm alarm) {
        this.alarm = alarm;
    }
}
