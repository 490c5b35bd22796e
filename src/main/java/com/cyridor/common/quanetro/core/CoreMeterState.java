package com.cyridor.common.quanetro.core;

import java.util.EnumMap;

/**
 * Counters of one metered trip: time in ms, distance in metres, fare in thousandths of the
 * currency unit, per mode, per movement and per kind of waiting, and in total.
 */
public class CoreMeterState {
    public enum Mode { run, pause, wait, stop }
    public enum MovementType { moving, traffic }
    public enum WaitType { initial, free, paid }

    public static class Counter {
        public long time;
        public long distance;
        public long fare;

        public void add(long time, long distance, long fare) {
            this.time += time;
            this.distance += distance;
            this.fare += fare;
        }
    }

    public Mode mode = Mode.stop;
    public MovementType movement = MovementType.moving;
    public EnumMap<Mode, Counter> mode_counters = counters(Mode.class);
    public EnumMap<MovementType, Counter> movement_counters = counters(MovementType.class);
    public EnumMap<WaitType, Counter> wait_counters = counters(WaitType.class);
    public Counter total_counter = new Counter();

    private static <E extends Enum<E>> EnumMap<E, Counter> counters(Class<E> type) {
        EnumMap<E, Counter> map = new EnumMap<>(type);
        for (E e : type.getEnumConstants()) map.put(e, new Counter());
        return map;
    }
}
