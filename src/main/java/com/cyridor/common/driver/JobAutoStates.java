package com.cyridor.common.driver;

import java.util.HashMap;

/**
 * Job states the app may set by itself when the vehicle comes within radius (meters) of a stop:
 * after delay seconds, with a countdown of countdown seconds, at most tries times.
 */
public class JobAutoStates {
    public static class AutoState {
        public int tries;
        public int countdown;
        public int delay;
        public int radius;
    }

    public HashMap<String, AutoState> states = new HashMap<>();

    public static JobAutoStates getDefault() {
        return new JobAutoStates();
    }
}
