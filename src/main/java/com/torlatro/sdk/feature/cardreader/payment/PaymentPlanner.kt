/*
 * Contract for checking a transaction against stored records before it proceeds. The result is
 * either Approved or Rejected with the error to show.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.PaymentTransaction
import app.cardpayment.StoredRecord

interface PaymentPlanner {

    fun plan(transaction: PaymentTransaction, records: List<StoredRecord>): PlanResult

    sealed class PlanResult {
        object Approved : PlanResult()
        class Rejected(val error: PaymentError) : PlanResult()
    }
}
