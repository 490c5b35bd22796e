/*
 * Function object that returns a reader snapshot's name.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ReaderSnapshot

internal object AmountAccessor : (ReaderSnapshot) -> String {
    override fun invoke(p1: ReaderSnapshot): String = p1.name
}
