/*
 * Function object that reports whether a reader snapshot is connected.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ReaderSnapshot

internal object ConfigAccessor : (ReaderSnapshot) -> Boolean {
    override fun invoke(p1: ReaderSnapshot): Boolean = p1.isConnected
}
