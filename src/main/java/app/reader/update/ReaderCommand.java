/*
 * Bundles what is needed to send one reader command: a session id, the conversation context, the
 * TLV command and the ApiClient for the request. ReaderRegistry fills the id from the state's
 * update time.
 */
package app.reader.update;

import app.http2.ApiClient;
import card.reader.TlvMessage;

public final class ReaderCommand {
    private final String context;
    private final TlvMessage command;
    private final ApiClient request;
    private final long sessionId;

    public ReaderCommand(long sessionId, String context, TlvMessage command, ApiClient request) {
        this.sessionId = sessionId;
        this.context = context;
        this.command = command;
        this.request = request;
    }

    public final String getContext() {
        return this.context;
    }

    public final TlvMessage getCommand() {
        return this.command;
    }

    public final ApiClient getRequest() {
        return this.request;
    }

    public final long getSessionId() {
        return this.sessionId;
    }
}
