package chat;

import json.JsonObject2;

/**
 * A chat message between the driver and dispatch.
 */
public class ChatMessage {
    public long id;
    public String text = "";

    public ChatMessage() {
    }

    public JsonObject2 toJsonObject() {
        return new JsonObject2().put("id", id).put("text", text);
    }
}
