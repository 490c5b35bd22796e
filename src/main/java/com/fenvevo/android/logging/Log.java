package com.fenvevo.android.logging;

/** The merchant library's log: messages go to the platform log under one tag. */
public final class Log {
    private static final String TAG = "Merchant";

    private Log() {
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable error) {
        android.util.Log.e(TAG, message, error);
    }

    public static void e(String format, Object... args) {
        android.util.Log.e(TAG, String.format(format, args));
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void w(String message, Throwable error) {
        android.util.Log.w(TAG, message, error);
    }
}
