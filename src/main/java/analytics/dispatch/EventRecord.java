/*
 * Immutable event that holds category, action, label and value strings plus a JSON payload, for an
 * adapter to turn into tracker output.
 */
package analytics.dispatch;

import json.JsonObject2;

public final class EventRecord implements EventTracker2.Event {
    private final String category;
    private final String action;
    private final String label;
    private final String value;
    private final JsonObject2 payload;

    public final String getCategory() {
        return this.category;
    }

    public final String getAction() {
        return this.action;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getValue() {
        return this.value;
    }

    public final JsonObject2 getPayload() {
        return this.payload;
    }

    /**
     * No argument is checked, so nulls pass through to whichever adapter reads these getters.
     */
    public EventRecord(String category, String action, String label, String value, JsonObject2 payload) {
        super();
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        this.payload = payload;
    }
}
