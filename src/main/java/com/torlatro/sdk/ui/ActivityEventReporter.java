/*
 * Declares the activity's analytics hook, along with a singleton factory that returns the
 * package-private implementation.
 */
package com.torlatro.sdk.ui;

import analytics.dispatch.EventTracker2;

public interface ActivityEventReporter {
    public static final ActivityEventReporterFactory FACTORY = ActivityEventReporterFactory.INSTANCE;

    void onFinished(String failure);

    public static final class ActivityEventReporterFactory {
        static final ActivityEventReporterFactory INSTANCE = new ActivityEventReporterFactory();

        private ActivityEventReporterFactory() {
        }

        /**
         * Each call builds a new reporter that sends its events to the given tracker.
         */
        public final ActivityEventReporter create(EventTracker2 eventSink) {
            return new ActivityEventReporterImpl(eventSink);
        }
    }
}
