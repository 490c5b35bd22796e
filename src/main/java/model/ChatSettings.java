package model;

import android.util.Base64;

import json.JsonObject2;

/**
 * The driver's dispatch session as the login reply's "session" object gives it: ids, the session
 * key (sid), the message key data and the session flags.
 */
public class ChatSettings {
    public int id;
    public long sessionId;
    public int companyId;
    public int userId;
    public int driverId;
    public int proxyId;
    public String sid;
    public byte[] data;
    public byte[] key;
    public int flags;
    public int subscribed;
    /** The chat targets (template groups) this session may send to; all by default. */
    public int targetMask = -1;
    public boolean hide_fare;
    public String note;

    public ChatSettings(JsonObject2 json) {
        id = json.optInt("id", 0);
        sessionId = json.optLong("id", 0);
        companyId = json.optInt("company_id", 0);
        userId = json.optInt("user_id", 0);
        driverId = json.optInt("driver_id", 0);
        proxyId = json.optInt("proxy_id", companyId);
        sid = json.optString("sid", "");
        data = Base64.decode(json.optString("data", ""), Base64.DEFAULT);
        key = Base64.decode(json.optString("key", ""), Base64.DEFAULT);
        flags = json.optInt("flags", 0);
        subscribed = json.optInt("subscribed", 0);
        hide_fare = json.optBoolean("hide_fare", false);
        note = json.optString("note", "");
    }

    public ChatSettings(ChatSettings other) {
        id = other.id;
        sessionId = other.sessionId;
        companyId = other.companyId;
        userId = other.userId;
        driverId = other.driverId;
        proxyId = other.proxyId;
        sid = other.sid;
        data = other.data;
        key = other.key;
        flags = other.flags;
        subscribed = other.subscribed;
        targetMask = other.targetMask;
        hide_fare = other.hide_fare;
        note = other.note;
    }
}
