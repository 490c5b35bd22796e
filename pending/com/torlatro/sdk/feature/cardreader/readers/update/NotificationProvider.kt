package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import cardreader.update.NotificationFactory
import payments.PaymentStateMachine
import platform.DeviceConnectionInfo

interface NotificationProvider {
    companion object {
        /**
         * Builds the implementation from a PaymentStateMachine and the current
         * DeviceConnectionInfo.
         */
        fun create(context: Context): NotificationProvider {
            val settings = PaymentStateMachine.create(context)
            return NotificationProviderImpl(context, settings, DeviceConnectionInfo.get())
        }
    }

    /**
     * Progress is a percentage, drawn against a maximum of 100. Hidden still shows a notification,
     * with an indeterminate bar.
     */
    sealed class NotificationState {
        class Progress(val progress: Int) : NotificationState()
        object Hidden : NotificationState()
        object Failure : NotificationState()
    }

    fun createNotification(state: NotificationState): NotificationFactory
}
