package chat;

import geo.GeoPoint2;
import json.JsonException;
import json.JsonObject2;

/**
 * A chat message between the driver and dispatch (or another driver) as the server's "im" object
 * carries it: sender, text or voice clip, priority and type, a template reply and where it was sent.
 */
public class ChatMessage {
    public int id;
    public String text = "";
    public int senderId;
    public String senderName = "";
    public String title = "";
    public int type;
    public int priority;
    public int flags;
    public int state;
    public int templateId;
    public int replyType;
    public long replyToId;
    public String replyValue;
    public String voiceId;
    public String voiceUrl;
    public GeoPoint2 location;
    public long time;
    /** The sender's vehicle number, -1 when not from a vehicle. */
    public int number = -1;
    /** The session it was sent in. */
    public long sessionId;

    public ChatMessage() {
    }

    public ChatMessage(int senderId, String senderName, String text, String voiceId, long time) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.text = text;
        this.voiceId = voiceId;
        this.time = time;
    }

    public void fromJson(JsonObject2 json) throws JsonException {
        id = json.optInt("id", 0);
        text = json.optString("text", "");
        senderId = json.optInt("sender_id", 0);
        senderName = json.optString("sender_name", "");
        title = json.optString("title", senderName);
        type = json.optInt("type", 0);
        priority = json.optInt("priority", 0);
        flags = json.optInt("flags", 0);
        state = json.optInt("state", 0);
        templateId = json.optInt("tmpl_id", 0);
        replyType = json.optInt("reply_type", 0);
        replyToId = json.optLong("reply_to", 0);
        replyValue = json.optString("reply", null);
        voiceId = json.optString("voice_id", null);
        voiceUrl = json.optString("voice_url", null);
        time = json.optLong("ts", 0);
        number = json.optInt("number", -1);
        sessionId = json.optLong("session_id", 0);
        JsonObject2 where = json.optObject("loc");
        if (where != null) {
            location = new GeoPoint2(where.optDouble("lon", 0), where.optDouble("lat", 0));
        }
    }

    public JsonObject2 toJsonObject() {
        JsonObject2 json = new JsonObject2().put("id", id).put("text", text).put("sender_id", senderId)
                .put("type", type).put("priority", priority).put("tmpl_id", templateId);
        if (replyToId != 0) {
            json.put("reply_to", replyToId).put("reply", replyValue);
        }
        if (voiceId != null) {
            json.put("voice_id", voiceId);
        }
        if (location != null) {
            json.put("loc", new JsonObject2().put("lon", location.lon).put("lat", location.lat));
        }
        return json;
    }
}
