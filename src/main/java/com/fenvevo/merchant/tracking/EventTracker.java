package com.fenvevo.merchant.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records how long backend calls take, per backend and method. */
public class EventTracker {
    private final List<String> mTimings = new ArrayList<>();

    public synchronized void networkTiming(long durationMs, String category, String backend, String method) {
        mTimings.add(category + ":" + backend + ":" + method + ":" + durationMs);
    }

    public synchronized List<String> getTimings() {
        return Collections.unmodifiableList(new ArrayList<>(mTimings));
    }
}
