/*
 * Helpers for the reader update notification. They build a Notification.Builder that uses a fixed
 * channel ID on Oreo and later, set the accent color from ReaderLayoutIds.colorResId, and set a
 * sort key only on KitKatWatch and later. Each public method forwards to a private one and returns
 * the same builder, so the calls can be chained.
 */
package cardreader.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;

import androidx.core.content.ContextCompat;

import app.connection.ReaderLayoutIds;
import app.sdk.info.ApiLevel;
import app.sdk.info.ConnectionInfo;

public final class NotificationBuilders {

    public static final Notification.Builder createBuilder(Context context, ConnectionInfo info) {
        return newBuilder(context, info);
    }

    public static final  Notification.Builder applyColor(Notification.Builder builder, Context context) {
        return setColor(builder, context);
    }

    public static final Notification.Builder applySortKey(Notification.Builder builder, String sortKey, ConnectionInfo info) {
        return setSortKeyIfSupported(builder, sortKey, info);
    }

    @SuppressLint("NewApi")
    private static final Notification.Builder newBuilder(Context context, ConnectionInfo info) {
        // The NewApi lint suppression relies on this runtime ConnectionInfo check, not on a
        // compile-time SDK check.
        return info.supports(ApiLevel.Oreo) ?
                new Notification.Builder(context, "zalsaVel-Reader-Update-Channel-Id") :
                new Notification.Builder(context);
    }

    @SuppressLint("NewApi")
    private static final Notification.Builder setColor(Notification.Builder builder, Context context) {
        builder.setColor(ContextCompat.getColor(context, ReaderLayoutIds.colorResId));
        return builder;
    }

    @SuppressLint("NewApi")
    private static final Notification.Builder setSortKeyIfSupported(Notification.Builder builder, String sortKey, ConnectionInfo info) {
        // Below KitKatWatch the sort key is left out, but the builder is still returned.
        if (info.supports(ApiLevel.KitKatWatch)) {
            builder.setSortKey(sortKey);
        }

        return builder;
    }
}
