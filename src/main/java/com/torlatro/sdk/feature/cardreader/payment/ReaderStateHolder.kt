package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ReaderSnapshot
import app.observable.Observable

/**
 * The readers a payment can use, as the card presenter (`app.cardreader.session.PaymentPresenter`)
 * reduces them from the reader controller's state; a payment watches [state] while it looks for a
 * reader.
 */
interface ReaderStateHolder {

    val state: Observable<ReaderState>

    sealed class ReaderState {
        object Idle : ReaderState()

        object Finished : ReaderState()
        /** The account is signed out: no reader can take a payment. */
        object NotAuthenticated : ReaderState()

        class Commands(val readers: List<ReaderSnapshot>) : ReaderState()
    }
}
