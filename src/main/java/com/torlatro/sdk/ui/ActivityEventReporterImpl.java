/*
 * Sends analytics events about the SDK activity to an event tracker. Every event carries the fixed
 * SDK version string and a category, source and screen name. When a failure reason is present, it
 * is added as an extra property.
 */
package com.torlatro.sdk.ui;

import analytics.dispatch.EventRecord;
import analytics.dispatch.EventTracker2;

import json.JsonObject2;

final class ActivityEventReporterImpl implements ActivityEventReporter {
    private final EventTracker2 eventSink;

    public ActivityEventReporterImpl(EventTracker2 eventTracker2) {
        this.eventSink = eventTracker2;
    }

    private final void reportEvent(String eventName, String failureReason) {
        JsonObject2 properties = new JsonObject2();
        properties.put("sdkVersionV2", "2.16.2");
        // A null reason leaves the failureReason key out completely, so events for runs that did
        // not fail carry only the version.
        if (failureReason != null) {
            properties.put("failureReason", failureReason);
        }
        this.eventSink.track(new EventRecord("Payments", "SDK", "TorlatroActivity", eventName, properties));
    }

    @Override // com.torlatro.sdk.ui.ActivityEventReporter
    public void onFinished(String failureReason) {
        reportEvent("FinishedActivity", failureReason);
    }
}
