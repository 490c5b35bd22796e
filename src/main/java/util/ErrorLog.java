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
        } catch (IllegalStateException notInitialised) {
            Log.e(TAG, "not reported", e);
        }
    }
}
