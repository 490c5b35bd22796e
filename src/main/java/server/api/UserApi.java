/*
 * Builds JSON parameter objects for user-account endpoints and sends them through the
 * RequestClient post and get methods, relative to a static URL under the current server. getUrl
 * returns that static field, which is null until refreshUrl runs; ServerRegistry.selectServer
 * calls refreshUrl whenever the server changes. The three login methods all post to the
 * device-login path and differ only in their credential fields and the roles value. When building
 * the parameters throws, the exception is printed and no request is sent, so the caller's callback
 * is never called.
 */
package server.api;

import app.config2.FeatureFlags;

import json.JsonException;
import json.JsonObject2;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.calendar.UsageBlock;
import com.cyridor.common.data.report.ReportApi;
import com.cyridor.driver.data.relay.RelayMailRequest;

import java.io.IOException;

import model.User;
import model.Vehicle;
import net.ApiContext;
import http.RequestClient;
import net.ResponseCallback;
import commands.UserRequests;

public class UserApi extends RequestClient {

    /**
     * Static, so every instance follows the server chosen by ServerRegistry.
     */
    static String userUrl;

    public UserApi(ApiContext listener) {
        super(listener);
    }

    public static void refreshUrl() {
        userUrl = ServerRegistry.getCurrentUrl() + "/DispatchApp/user";
    }

    @Override
    protected String getUrl() {
        return userUrl;
    }

    public void loginWithCompany(String company, String user, String pwd, JsonObject2 extra, ResponseCallback callback, Object tag) {
        try {
            // roles is 1 by default and 9, which is 1 plus the 8 bit, when FeatureFlags.smsEnabled
            // is set.
            int roles = 1;
            if (FeatureFlags.smsEnabled) {
                roles = 9;
            }

            JsonObject2 param = new JsonObject2();
            param.put("company", company);
            param.put("user", user);
            param.put("pwd", pwd);
            param.putInt("roles", roles);
            param.putInt("api", 2);
            // extra is nested as a JSON object under "extra".
            param.put("extra", extra);

            post(UserRequests.POST_DEVICELOGIN.path, param, callback, tag);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    public void signupDriver(User user, Vehicle vehicle, String companyUid, ResponseCallback callback, Object tag) {
        try {
            JsonObject2 param = new JsonObject2();
            JsonObject2 userp = user.toJson();
            // The user JSON's "pwd" field is set to companyUid before sending.
            userp.put("pwd", companyUid);
            param.put("user", userp);
            param.put("vehicle", vehicle.toJson());

            post(UserRequests.POST_DRIVERSIGNUP.path, param, callback, tag);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    public void setupDriver(User user, Vehicle vehicle, String companyUid, ResponseCallback callback, Object tag) {
        try {
            JsonObject2 param = new JsonObject2();
            JsonObject2 userp = user.toJson();
            // Unlike signupDriver, a null companyUid or vehicle is left out instead of being put
            // into the JSON.
            if (companyUid != null) {
                userp.put("pwd", companyUid);
            }
            param.put("user", userp);
            if (vehicle != null) {
                param.put("vehicle", vehicle.toJson());
            }

            post(UserRequests.POST_DRIVERSETUP.path, param, callback, tag);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * mask and roles are sent unchanged as integers; this method does no bit work.
     */
    public void updateRoles(int mask, int roles, ResponseCallback callback, Object tag) {
        try {
            JsonObject2 param = new JsonObject2();
            param.putInt("mask", mask);
            param.putInt("roles", roles);
            post(UserRequests.POST_UPDATEROLES.path, param, callback, tag);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    public void getShiftStartInfo(ResponseCallback callback, Object tag) {
        // These get methods send an empty parameter object, and the path alone picks the data.
        JsonObject2 param = new JsonObject2();
        get(UserRequests.GET_SHIFTSTARTINFO.path, param, callback, tag);
    }

    public void getPermits(ResponseCallback callback, Object tag) {
        JsonObject2 param = new JsonObject2();
        get(UserRequests.GET_PERMITS.path, param, callback, tag);
    }

    public void getJwt(String sub, ResponseCallback callback, Object tag) {
        try {
            JsonObject2 param = new JsonObject2();
            // sub is the only parameter. A JsonException skips the request.
            param.put("sub", sub);
            get(UserRequests.GET_JWT.path, param, callback, tag);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    public void getMyUserInfo(ResponseCallback callback, Object tag) {
        JsonObject2 param = new JsonObject2();
        get(UserRequests.GET_MYUSERINFO.path, param, callback, tag);
    }

    public void getMyCompanyInfo(ResponseCallback callback, Object tag) {
        JsonObject2 param = new JsonObject2();
        get(UserRequests.GET_MYCOMPANYINFO.path, param, callback, tag);
    }

    public void getMyDriverInfo(ResponseCallback callback, Object tag) {
        JsonObject2 param = new JsonObject2();
        get(UserRequests.GET_MYDRIVERINFO.path, param, callback, tag);
    }

    public void getBankAccount(ResponseCallback callback, Object tag) {
        JsonObject2 param = new JsonObject2();
        get(UserRequests.GET_BANK_ACCOUNT.path, param, callback, tag);
    }

    public void getBankAccountTransactions(ResponseCallback callback, Object tag) {
        JsonObject2 param = new JsonObject2();
        get(UserRequests.GET_BANK_ACCOUNT_TRANSACTIONS.path, param, callback, tag);
    }

    public void logout(ResponseCallback callback, Object tag) {
        JsonObject2 param = new JsonObject2();
        post(UserRequests.POST_LOGOUT.path, param, callback, tag);
    }

    public void sendReportEmail(ReportApi.UserReportEmailRequest request, ResponseCallback callback, Object tag) {
        try {
            // The request is serialised by CommonJSONMapper and reparsed into a JsonObject2,
            // because post takes a JsonObject2. Either exception skips the request.
            post(UserRequests.POST_REPORTEMAILREQUEST.path, new JsonObject2(CommonJSONMapper.get().writeValueAsString(request)), callback, tag);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    public void ping(ResponseCallback callback, Object tag) {
        JsonObject2 param = new JsonObject2();
        post(UserRequests.POST_PING.path, param, callback, tag);
    }

    public void postPermit(UsageBlock usageBlock, String reason, ResponseCallback callback, Object tag) {
        try {
            JsonObject2 json = new JsonObject2();
            // The usage block is nested as an object, not as a string. Any exception, including
            // one from mapping, skips the request.
            json.put("block", new JsonObject2(CommonJSONMapper.get().writeValueAsString(usageBlock)));
            json.put("comment", reason);
            post(UserRequests.POST_PERMIT.path, json, callback, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a literal path rather than a UserRequests entry.
     */
    public void getSessionOtp(ResponseCallback callback, Object tag) {
        // The path is relative to userUrl like the others, with an empty parameter object.
        JsonObject2 param = new JsonObject2();
        get("session-otp", param, callback, tag);
    }

    public void loginWithToken(String token, JsonObject2 extra, ResponseCallback callback, Object tag) {
        try {
            // roles is always 9 here, whatever FeatureFlags.smsEnabled says, unlike
            // loginWithCompany.
            int roles = 9;

            JsonObject2 param = new JsonObject2();
            param.put("token", token);
            param.putInt("roles", roles);
            param.putInt("api", 2);
            param.put("extra", extra);

            post(UserRequests.POST_DEVICELOGIN.path, param, callback, tag);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    public void loginByEmail(String email, String pwd, JsonObject2 extra, ResponseCallback callback, Object tag) {
        try {
            // As in loginWithToken, roles is always 9.
            int roles = 9;

            JsonObject2 param = new JsonObject2();
            param.put("email", email);
            param.put("pwd", pwd);
            param.putInt("roles", roles);
            param.putInt("api", 2);
            param.put("extra", extra);

            post(UserRequests.POST_DEVICELOGIN.path, param, callback, tag);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    public void sendRelayMail(RelayMailRequest relayMailRequest, ResponseCallback callback, Object tag) {
        try {
            // The path is a literal string relative to userUrl, and any exception skips the
            // request.
            post("relay-mail", new JsonObject2(CommonJSONMapper.get().writeValueAsString(relayMailRequest)), callback, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
