/*
 * Contract for turning a reader update state into a NotificationFactory: Progress carries a
 * percentage, while Hidden and Failure carry nothing. create builds the default implementation
 * from the context's reader state and Bluetooth connection info.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import cardreader.update.NotificationFactory
import app.cardpayment.statemachine.CardReaderState
import app.sdk.info.BluetoothConfig

interface NotificationProvider {
    companion object {
        fun create(context: Context): NotificationProvider {
            val settings = CardReaderState.create(context)
            return NotificationProviderImpl(context, settings, BluetoothConfig.connectionInfo())
        }
    }

    sealed class NotificationState {
        class Progress(val progress: Int) : NotificationState()
        object Hidden : NotificationState()
        object Failure : NotificationState()
    }

    fun createNotification(state: NotificationState): NotificationFactory
}
