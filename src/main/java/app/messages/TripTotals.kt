/*
 * Keeps per-payment and extra totals as Amounts that this class alone sets, along with a count.
 * Each getter reads some of them, and reading any that is unset throws.
 */
package app.messages

import app.datatypes.Amount
import app.datatypes.SimpleCommand

class TripTotals protected constructor() : SimpleCommand(null) {

    private lateinit var cashTotal: Amount
    private lateinit var invoiceTotal: Amount
    private lateinit var noShowTotal: Amount
    private lateinit var creditTotal: Amount
    private lateinit var unknownTotal: Amount
    private lateinit var tipsTotal: Amount

    private lateinit var extraTotal: Amount
    private lateinit var miscTotal: Amount
    private lateinit var envTotal: Amount
    private lateinit var bestTotal: Amount

    private lateinit var cardTotal: Amount

    private lateinit var phoneTotal: Amount

    var count = 0
        private set

    /**
     * Adds up ten totals and leaves out tipsTotal and cardTotal. For example, cash 100 and extra
     * 20 with the rest at 0 gives 120.
     */
    fun getTotal(): Int {
        val list = listOf(cashTotal,invoiceTotal, noShowTotal, creditTotal, unknownTotal, extraTotal, miscTotal, envTotal, bestTotal, phoneTotal)
            return   list.fold(0) { acc, y -> acc + y.intValue}
    }

    /**
     * Cash plus extra, so cash 100 and extra 20 gives 120.
     */
    val totalWithExtra: Int
        get() {
            return cashTotal.intValue + extraTotal.intValue
        }


    /**
     * Card plus tips, which getTotal leaves out.
     */
    val totalWithTips: Int
        get() {
            return cardTotal.intValue + tipsTotal.intValue
        }


    companion object

}
