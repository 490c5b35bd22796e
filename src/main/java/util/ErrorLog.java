package util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Logs errors of the app and reports them to crash reporting.
 */
public class ErrorLog {
    private static final String TAG = "ErrorLog";

    public static void log(String message, Throwable e) {
        Log.w(TAG, message, e);
    }

    public static void log(Throwable e) {
        Log.w(TAG, e);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
        report(e);
    }

    public static void report(String message, Throwable e) {
        Log.e(TAG, message, e);
        report(e);
    }

    public static void report(String message) {
        report(new Exception(message));
    }

    public static void report(Throwable e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalStateException | LinkageError notAvailable) {
            // crash reporting not initialised, or its sessions library absent from the build
            Log.e(TAG, "not reported", e);
        }
    }

    /** Tags later crash reports with the signed-in company, node and user. */
    public static void setSessionKeys(int companyId, String nodeUrl, int userId) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("company_id", companyId);
            crashlytics.setCustomKey("node_url", nodeUrl);
            crashlytics.setUserId(Integer.toString(userId));
        } catch (IllegalStateException | LinkageError notAvailable) {
            Log.w(TAG, "crash reporting unavailable: " + notAvailable);
        }
    }
}
