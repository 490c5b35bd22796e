/*
 * Builds a request body as a JSON object. The constructor writes app, location and device info,
 * each setter adds one field and returns this for chaining, and build() serialises whatever has
 * been set so far.
 */
package app.reader.update;

import app.http2.RequestParams;
import json.JsonObject2;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import log.location.Location2;

import java.util.List;

public final class DefaultConversationBuilder implements ConversationBuilder {
    /**
     * This field is public and mutable. build() and toString() both serialise it, so a setter
     * called after build() changes later output.
     */
    public final JsonObject2 message;

    public DefaultConversationBuilder(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
        JsonObject2 json = new JsonObject2();
        // These fields are filled once at construction, so they are present before any setter
        // runs.
        RequestParams.putAppInfo(json, appInfo);
        RequestParams.putLocation(json, location);
        RequestParams.putDeviceInfo(json, connectionInfo);
        this.message = json;
    }

    public String toString() {
        return this.message.toString();
    }

    @Override // app.reader.update.ConversationBuilder
    public ConversationBuilder setProtocolState(String protocolState) {
        this.message.put("EMV_PROTOCOL_STATE", protocolState);
        return this;
    }

    @Override // app.reader.update.ConversationBuilder
    public ConversationBuilder setResponsePayloads(List<byte[]> responsePayloads) {
        RequestParams.putByteChunks(this.message, "RESPONSE_PAYLOADS", responsePayloads);
        return this;
    }

    @Override // app.reader.update.ConversationBuilder
    public ConversationBuilder setContext(String context) {
        // Uses putOpt where the other setters use put; ConversationParser likewise treats this key
        // as optional when reading.
        this.message.putOpt("CONVERSATION_CONTEXT", context);
        return this;
    }

    @Override // app.reader.update.ConversationBuilder
    public ConversationBuilder setSerialNumber(String serialNumber) {
        this.message.put("READER_SERIAL_NUMBER", serialNumber);
        return this;
    }

    @Override // app.reader.update.ConversationBuilder
    public String build() {
        return this.message.toString();
    }
}
