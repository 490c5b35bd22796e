package jobsource;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.quanetro.MeterView;
import rentenex.AbstractQuanetro;

/**
 * Holds the meters the job controller registers, one of them active, and tells listeners what
 * the active meter does: its state changed, its commands changed, or it started over (a new
 * tariff, or CLEAR, which is passed as the event's data).
 */
public class JobSource implements AbstractQuanetro.QuanetroListener {
    public enum EventType { STATE_CHANGED, COMMANDS_CHANGED, STATE_RESET }

    public static class StateNotifierEvent {
        private final EventType type;
        private final Object data;

        public StateNotifierEvent(EventType type, Object data) {
            this.type = type;
            this.data = data;
        }

        public EventType getType() {
            return type;
        }

        public Object getData() {
            return data;
        }
    }

    public interface StateNotifierListener {
        void onStateNotified(StateNotifierEvent event);
    }

    private final EnumMap<AbstractQuanetro.QuanetroType, AbstractQuanetro<?>> quanetros = new EnumMap<>(AbstractQuanetro.QuanetroType.class);
    private final CopyOnWriteArrayList<StateNotifierListener> listeners = new CopyOnWriteArrayList<>();
    private AbstractQuanetro.QuanetroType active = AbstractQuanetro.QuanetroType.NONE;

    public synchronized void register(AbstractQuanetro.QuanetroType type, AbstractQuanetro<?> quanetro) {
        AbstractQuanetro<?> old = quanetros.put(type, quanetro);
        if (old != null && old != quanetro) old.release();
    }

    public void setActive(AbstractQuanetro.QuanetroType type) {
        synchronized (this) {
            active = type;
        }
        notify(EventType.STATE_RESET, null);
        notify(EventType.COMMANDS_CHANGED, null);
    }

    public synchronized AbstractQuanetro getQuanetro() {
        return quanetros.get(active);
    }

    public AbstractQuanetro getActiveQuanetro() {
        return getQuanetro();
    }

    /** The active meter's trip, or null without one. */
    public MeterView getMeter() {
        AbstractQuanetro<?> quanetro = getQuanetro();
        return quanetro == null ? null : quanetro.getTrip();
    }

    public MeterView getMeterView() {
        return getMeter();
    }

    public boolean isJobActive() {
        AbstractQuanetro<?> quanetro = getQuanetro();
        return quanetro != null && quanetro.hasTrip();
    }

    public void addListener(StateNotifierListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(StateNotifierListener listener) {
        listeners.remove(listener);
    }

    void notify(EventType type, Object data) {
        StateNotifierEvent event = new StateNotifierEvent(type, data);
        for (StateNotifierListener listener : listeners) listener.onStateNotified(event);
    }

    @Override
    public void onFinished() {
        notify(EventType.COMMANDS_CHANGED, null);
    }

    @Override
    public void onCommand(AbstractQuanetro.QuanetroCommand command) {
        if (command == AbstractQuanetro.QuanetroCommand.CLEAR) notify(EventType.STATE_RESET, command);
    }

    @Override
    public void onStatus() {
        notify(EventType.STATE_CHANGED, null);
    }

    @Override
    public void onStarted() {
        notify(EventType.STATE_RESET, null);
    }
}
