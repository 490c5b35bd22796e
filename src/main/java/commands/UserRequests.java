package commands;

import java.util.HashMap;

/**
 * Requests of the user endpoint "/DispatchApp/user" (UserApi). Each request's path is its name without the GET_/POST_ prefix, in lower case with "-" for
 * "_"; RequestClient reports that path as the request name, and fromName maps it back.
 */
public enum UserRequests {
    GET_BANK_ACCOUNT("bank-account"),
    GET_BANK_ACCOUNT_TRANSACTIONS("bank-account-transactions"),
    GET_JWT("jwt"),
    GET_MYCOMPANYINFO("mycompanyinfo"),
    GET_MYDRIVERINFO("mydriverinfo"),
    GET_MYUSERINFO("myuserinfo"),
    GET_PERMITS("permits"),
    GET_SHIFTSTARTINFO("shiftstartinfo"),
    POST_DEVICELOGIN("devicelogin"),
    POST_DRIVERSETUP("driversetup"),
    POST_DRIVERSIGNUP("driversignup"),
    POST_LOGOUT("logout"),
    POST_PERMIT("permit"),
    POST_PING("ping"),
    POST_REPORTEMAILREQUEST("reportemailrequest"),
    POST_UPDATEROLES("updateroles");

    public final String path;

    private static final HashMap<String, UserRequests> byPath = new HashMap<>();

    UserRequests(String path) {
        this.path = path;
    }

    /**
     * Fills the path lookup; DriverApp calls it at start, fromName calls it when that has not run.
     */
    public static synchronized void register() {
        for (UserRequests command : values()) {
            byPath.put(command.path, command);
        }
    }

    public static synchronized UserRequests fromName(String path) {
        if (byPath.isEmpty()) {
            register();
        }
        return byPath.get(path);
    }
}
