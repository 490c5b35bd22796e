package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import app.payment3.CardReaderPayment.PaymentEventState
import ui.transition.ScreenDescriptor
import ui.transition.ScreenTransitionProvider

/**
 * Finds the payment step screen for a state: the first provider that maps the state gives the screen and
 * the transitions around it.
 */
class Pipeline private constructor(private val providers: List<ScreenTransitionProvider>) : ConnectionFactory {

    /**
     * The screen for [state], entered from [current] (null when none is shown yet); null when no provider
     * maps the state, which leaves the shown screen as it is.
     */
    override fun createConnection(context: Context, current: Class<out PaymentFragment2>?, state: PaymentEventState): ScreenDescriptor? {
        for (provider in providers) {
            val (screenClass, screenProvider) = provider.createScreenRegistry(context, state) ?: continue
            return ScreenDescriptor(
                screenClass,
                screenProvider,
                provider.createBackwardTransition(context, current, screenClass),
            ) { next -> provider.createForwardTransition(context, screenClass, next) }
        }
        return null
    }

    companion object {
        fun create(providers: List<ScreenTransitionProvider>) = Pipeline(providers)
    }
}
