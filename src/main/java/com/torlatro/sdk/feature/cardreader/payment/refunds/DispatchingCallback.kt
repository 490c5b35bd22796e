/*
 * Wraps a refund callback so that onSuccess and onFailure each hand their value to the dispatcher,
 * which then calls the wrapped callback with it.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import app.thread.Dispatcher

class DispatchingCallback<T, E>(
    private val dispatcher: Dispatcher,
    private val delegate: RefundStore.RefundCallback<T, E>,
) : RefundStore.RefundCallback<T, E> {

    override fun onFailure(error: E) = dispatcher.dispatch { delegate.onFailure(error) }

    override fun onSuccess(result: T) = dispatcher.dispatch { delegate.onSuccess(result) }
}
