package common

import android.app.Notification
import android.content.Context
import app.sdk.info.ApiLevel
import app.sdk.info.ConnectionInfo
import com.cyridor.dispatch.x.R

/** The channel the card-reader SDK posts its notifications on (created by their provider). */
const val READER_NOTIFICATION_CHANNEL_ID = "zalsaVel-Reader-Update-Channel-Id"

/** A notification builder on the SDK's channel (channels exist from Oreo on). */
@Suppress("DEPRECATION")
fun createBuilder(context: Context, versionChecker: ConnectionInfo): Notification.Builder =
    if (versionChecker.isAtLeast(ApiLevel.Oreo)) Notification.Builder(context, READER_NOTIFICATION_CHANNEL_ID)
    else Notification.Builder(context)

/** Tints the notification in the SDK's accent colour. */
fun Notification.Builder.applyColor(context: Context): Notification.Builder =
    setColor(context.getColor(R.color.reader_notification_accent))

/** Orders the SDK's notifications among the app's by [tag] (sort keys exist from KitKat Watch on). */
fun Notification.Builder.applySortKey(tag: String, versionChecker: ConnectionInfo): Notification.Builder =
    if (versionChecker.isAtLeast(ApiLevel.KitKatWatch)) setSortKey(tag) else this
