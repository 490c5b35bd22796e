/*
 * Builds a JSON body with company, user and pwd fields and posts it through ApiClient. The
 * callback and context are handed on unchanged.
 */
package driver.auth;

import json.JsonException;
import json.JsonObject2;

public class LoginRequest extends ApiClient
{
    public LoginRequest(String url) {
        super(url);
    }

    public void postLogin(String company, String user, String pwd, LoginCallback callback, Object context){
        JsonObject2 json = new JsonObject2();
        try {
            json.put("company", company);
            json.put("user", user);
            json.put("pwd", pwd);
        } catch (JsonException e) {
            e.printStackTrace();
        }

        super.postJson(json, callback, context);
    }

}
