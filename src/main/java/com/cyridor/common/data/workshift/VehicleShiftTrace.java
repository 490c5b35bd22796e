package com.cyridor.common.data.workshift;

/**
 * A past vehicle shift with its statistics (times: unix seconds, distance: meters).
 */
public class VehicleShiftTrace {
    public static class Time {
        public long start;
        public long end;
    }

    public static class Driving {
        public int wait_time;
        public long distance;
    }

    public static class Jobs {
        public int accept;
        public int decline;
        public int no_show;
    }

    public static class Stats {
        public Driving driving = new Driving();
        public Jobs jobs = new Jobs();
    }

    public static class ShiftInfo {
        public int id;
        public Time time = new Time();
        public Stats stats = new Stats();
    }

    public ShiftInfo shift_info = new ShiftInfo();
}
