/*
 * Builds the Android notifications shown while a card reader updates. The constructor creates the
 * notification channel on Oreo and later. createNotification then maps each NotificationState to a
 * Notification and wraps it in BuiltNotification, so callers receive a NotificationFactory. All
 * three variants go through buildNotification, which applies the shared low priority, icon and
 * color, plus a tap intent that opens a reader settings screen through UpdateNotificationActivity.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationProvider.NotificationState
import cardreader.update.NotificationFactory
import common.applyColor
import common.applySortKey
import common.createBuilder
import app.cardpayment.statemachine.CardReaderState
import app.sdk.info.ApiLevel
import app.sdk.info.ConnectionInfo
import resources.ConnectionStrings
import app.connection.ReaderIconIds

class NotificationProviderImpl(
    private val context: Context,
    private val settings: CardReaderState,
    private val versionChecker: ConnectionInfo
) :
    NotificationProvider {

    init {
        // This runs at construction, so the channel already exists before any notification from
        // this instance is built.
        createChannel()
    }

    override fun createNotification(state: NotificationState): NotificationFactory {
        val notification =
            when (state) {
                is NotificationState.Progress -> createProgressNotification(state.progress)
                // Hidden does not suppress the notification; it maps to an indeterminate progress
                // bar.
                NotificationState.Hidden -> createIndeterminateNotification()
                NotificationState.Failure -> createFailureNotification()
            }
        return BuiltNotification(notification)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        if (!versionChecker.isAtLeast(ApiLevel.Oreo)) {
            return
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creation is skipped when a channel with this ID is already registered, for example by an
        // earlier instance.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }

        val channelName = context.getString(ConnectionStrings.channelName)
        // Create the channel object with the unique ID and channelName
        val mChannel =
            NotificationChannel(
                CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            )
        mChannel.setShowBadge(false)
        manager.createNotificationChannel(mChannel)
    }

    /**
     * Common settings are applied first and the block second, so a variant can override any of
     * them before build.
     */
    private fun buildNotification(block: Notification.Builder.() -> Unit): Notification {
        return createBuilder(context, versionChecker)
            .apply {
                setPriority(Notification.PRIORITY_LOW)
                setSmallIcon(ReaderIconIds.iconResId)
                applyColor(context)
                setContentIntent(createContentIntent())
            }
            .apply(block)
            .build()
    }

    private fun createContentIntent(): PendingIntent? {
        val settingsIntent = Intent()

        // The settings screen is chosen by class name, depending on whether the reader state
        // reports it as available.
        val fullyQualifiedName = if (settings.isAvailable) {
            "com.zalsavel.android.sdk.payment.settings.ActivityTouchReaderInfoSettings"
        } else {
            "com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity"
        }

        settingsIntent.component =
            ComponentName(
                context.applicationContext,
                fullyQualifiedName
            )

        // Resolving the explicit intent checks that the chosen activity can be found. If it
        // cannot, or the package has no launch intent, the content intent is null and the
        // notification has no tap action.
        val settingsAvailable =
            context.packageManager.resolveActivity(settingsIntent, 0) != null

        val launchIntent =
            context.packageManager
                .getLaunchIntentForPackage(context.packageName)

        return if (settingsAvailable && launchIntent != null) {
            val combinedIntent =
                UpdateNotificationActivity.createIntent(
                    context,
                    settingsIntent,
                    launchIntent
                )
                    .apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }

            // FLAG_IMMUTABLE is passed from Android 12 (S) on, where a mutability flag is
            // required; earlier versions pass no flags.
            PendingIntent.getActivity(
                context,
                0,
                combinedIntent,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 0 else PendingIntent.FLAG_IMMUTABLE,
                null
            )
        } else {
            null
        }
    }

    private fun createProgressNotification(progress: Int): Notification {
        return buildNotification {
            setContentTitle(context.getString(ConnectionStrings.updatingTitle))
            setContentText(context.getString(ConnectionStrings.progressText, progress))
            // A maximum of 100 treats progress as a percentage: for example, 40 fills 40 of 100,
            // and the same value is formatted into the text.
            setProgress(100, progress, false)
            applySortKey(
                TAG,
                versionChecker
            )
            setAutoCancel(false)
            // The notification is ongoing and not auto-cancelled, so it stays up while the update
            // runs.
            setOngoing(true)
        }
    }

    private fun createIndeterminateNotification(): Notification {
        return buildNotification {
            setContentTitle(context.getString(ConnectionStrings.updatingTitle))
            setContentText(context.getString(ConnectionStrings.updatingText))
            // Because indeterminate is true, the value 50 is not shown; an animated bar appears
            // instead.
            setProgress(100, 50, true)
            applySortKey(
                TAG,
                versionChecker
            )
            setAutoCancel(false)
            setOngoing(true)
        }
    }

    private fun createFailureNotification(): Notification {
        return buildNotification {
            setContentTitle(context.getString(ConnectionStrings.failureTitle))
            setContentText(context.getString(ConnectionStrings.failureText))
            // Unlike the two update notifications, the failure notice can be dismissed and is
            // cleared on tap.
            setAutoCancel(true)
            setOngoing(false)
        }
    }

    /**
     * Holds an already built Notification; build returns that same instance on every call.
     */
    class BuiltNotification(private val notification: Notification) : NotificationFactory {
        override fun build() = notification
    }

    private companion object {
        const val CHANNEL_ID = "zalsaVel-Reader-Update-Channel-Id"
        const val TAG = "zalsaVel-Reader-Update-Tag"
    }
}
