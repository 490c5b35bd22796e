package model;

import json.JsonObject2;

/**
 * Parts of an active job that travel on their own: the client of a job offer.
 */
public class ActiveJob {
    /** The offer's client: name, phone and account. */
    public static class ClientInfo2 {
        public String name = "";
        public String phone = "";
        public long accountId;

        public void readJson(JsonObject2 json) {
            if (json == null) {
                return;
            }
            name = json.optString("name", "");
            phone = json.optString("phone", "");
            accountId = json.optLong("account_id", 0);
        }
    }
}
