/*
 * Builds printer commands and receipt text for a payment, laid out for a 24-column display. Extras
 * totals are charged through the injected PaymentService and wrapped in expense messages. Price,
 * VAT, total and footer lines are padded or cut to the display width.
 * createPrintWithPaymentRequests joins optional promotion bytes, a cut, the extras block and the
 * footer into one byte report capped at 2048 bytes. createSetPaymentRequests emits the tip, extras
 * and card or payment-type messages in a fixed order.
 */
package gardaria.quanetro

import app.datatypes.Amount
import app.datatypes.PrintBuffer
import app.dispatch.PrinterCommand
import app.messages.ResponseFactory
import app.messages.SetPaymentTypeMessage
import app.settings.Currency2
import app.settings.Extra
import app.settings.Money
import app.settings.Payment2
import app.shift.ExtrasLabels
import events.PrinterException
import java.math.BigDecimal
import java.util.Locale

class GardariaPaymentHelper(
    private val delegate: PaymentService
) {

    interface PaymentService {

        suspend fun fetchStatus(): ExtrasLabels

        suspend fun chargePrice(money: Money): Amount
    }

    private suspend fun charge(amount: Money): Amount = delegate.chargePrice(amount)

    suspend fun createDisplayExtrasRequest(extras: List<Extra>): PrinterCommand {
        var moneySum = Money.zero
        extras.forEach {
            moneySum = moneySum.add2(it.price)
        }
        // The BigDecimal sum is truncated by toInt before the check, so 99999.50 passes as 99999.
        // An empty list sums to zero and still charges Money.zero.
        if (moneySum.amount.toInt() <= 99999) {
            return ResponseFactory.ExpenseMessage(charge(moneySum), 5)
        } else {
            throw PrinterException("Total extras is too big, max is 99999")
        }
    }

    fun buildPriceLine(label: String, price: Money, currency: Currency2): String {
        val intoSize = 14
        // The label becomes exactly 14 characters, truncated or space-padded, so the price text
        // always starts at index 15.
        val labelText = if (label.length > intoSize) {
            label.substring(0, intoSize)
        } else {
            label.padEnd(intoSize)
        }
        // The amount text is left-padded to at least 6 characters, so "12.50" becomes " 12.50".
        val priceValue = price.withScale(2).amount.toString()
            .padStart(6)
        val priceCharged = "${currency.symbol.uppercase(Locale.US)}.$priceValue"
        val result= "$labelText $priceCharged"

        //format output
        val displayWidth = 24
        // Worked example with symbol "SEK": 14 + 1 + (3 + 1 + 6) = 25, one over the width.
        // labelStartIdx is 15 (where the price text begins) and newStartIdx is 14, so removeRange
        // deletes only the separating space.
        val charOutOfScreen = result.length - displayWidth
        if(charOutOfScreen <= 0) return result
        else {
            val displayed = priceCharged.length
            val labelStartIdx = result.length - displayed
            val newStartIdx = labelStartIdx - charOutOfScreen
            // shorten the label part right before the price so the line fits the display
            return if (newStartIdx < 0) {
                priceCharged.substring(0, displayWidth)
            } else {
                result.removeRange(newStartIdx, labelStartIdx)
            }
        }
    }
    fun buildVatLine(extra: Extra, vatLabel: String, currency: Currency2): String {

        //vat label
        val labelText = vatLabel.uppercase(Locale.ROOT)

        // The rate is printed followed by a literal ".00 %" suffix, so a rate of 25 shows as
        // "25.00 %".
        val vat = "${extra.vatRate}.00 %"
        val price = extra.vatAmount.withScale(2).amount.toString()
            .padStart(6)
        val vatValue = "${currency.symbol.uppercase(Locale.ROOT)}.$price"
        val vatLine = "$labelText $vat $vatValue"

        //format output
        val resultLen = vatLine.length
        val displayWidth = 24
        // Example: "VAT" + " " + "25.00 %" + " " + "SEK. 12.50" is 22 characters, so
        // charOutOfScreen is -2 and the padding branch runs.
        val charOutOfScreen = resultLen - displayWidth
        //already fits
        if(charOutOfScreen == 0){
            return vatLine
        }
        val spacing = "\u0020"

        //when (charOutOfScreen < 0) all fits so pad with spaces.
        //else cut chars from output
        return when {
            charOutOfScreen < 0 -> {
                val emptySpace = displayWidth - resultLen
                // With fewer than 3 spare columns, all spare spaces go after the rate. Otherwise
                // the label gets emptySpace - 1 spaces and the value gets 3, replacing the two
                // single separators. Either way the line comes out at exactly 24, e.g. 5 spare
                // gives 4 + 3 spaces.
                if (emptySpace < 3) {
                    "$labelText $vat${spacing.repeat(emptySpace)} $vatValue"
                } else {
                    val padding = spacing.repeat(3)
                    "$labelText${spacing.repeat(emptySpace - 2 + 1)}$vat$padding$vatValue"
                }
            }
            else -> {
                // Too-long lines are cut at 24 characters, which can drop the end of the amount.
                vatLine.substring(0, displayWidth)
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun createExtrasPrintingText(extras: List<Extra>, currency: Currency2): PrintBuffer {
        if(extras.isEmpty()) return PrintBuffer {}

        // fetchStatus is awaited separately for each of the three fields.
        val header = delegate.fetchStatus().header.uppercase(Locale.ROOT)
        val label = delegate.fetchStatus().subheader.uppercase(Locale.ROOT)
        val totalText = delegate.fetchStatus().totalLabel

        // For each extra, its price line is appended followed by its VAT line. A blank line then
        // separates them from the total line.
        return PrintBuffer { printer ->
            printer.formFeed()
            printer.appendLine(header)
            extras.forEach { extra ->
                val priceCharged =
                buildPriceLine(
                    extra.label,
                    extra.price,
                    currency)
                printer.appendText(priceCharged)
                val vatCharged = buildVatLine(extra, label, currency)
                printer.appendText(vatCharged)
            }
            printer.appendLine()
            // The total is recomputed from the extras' prices and is the same sum that the extras
            // request charges.
            var totalPrice = Money.zero
            extras.forEach {
                totalPrice = totalPrice.add2(it.price)
            }
            printer.appendText(buildPriceLine(
                totalText.uppercase(Locale.ROOT),
                totalPrice, currency)
            )
        }
    }

    /**
     * Splits on both the two-character text "\n" and real newlines. Each piece is padded to 24
     * characters before rejoining and chunking into 24-character rows, so a piece longer than 24
     * spills into the next row.
     */
    fun createFooterText(footerText: String) = footerText
            .split("\\n", "\n")
            .joinToString("") { it.padEnd(24) }
            .chunked(24)
            .let { chunks ->
                PrintBuffer {
                    // A footer that is empty or only whitespace yields an empty buffer, with no
                    // form feed.
                    if (chunks.any { it.isNotBlank() }) {
                        it.formFeed()
                        it.appendLine()
                        chunks.forEach { chunk ->
                            it.appendText(chunk)
                        }
                    }
                }
            }

    suspend fun createPrintWithPaymentRequests(
        payment: Payment2,
        currency: Currency2 = Currency2.SWEDEN
    ): List<PrinterCommand> {
        val report = ArrayList<Byte>()
        // Promotion bytes exist only for credit card payments and precede the cut and the text.
        if (payment is Payment2.CreditCardPayment) {
            val promo = payment.promotion
            if (promo != null) {
                val encoder = ReceiptEncoder()
                promo.render(encoder)
                report.addAll(encoder.getBytes())
            }
        }
        val buffer = PrintBuffer { it.cut() }
        buffer.appendBuffer(createExtrasPrintingText(payment.extras, currency))
        buffer.appendBuffer(createFooterText(payment.footerText))
        report.addAll(buffer.toBytes(true))

        // The 2048-byte limit covers the promotion bytes and the text together.
        if (report.size > 2048) {
            throw PrinterException("Print size too large max 2048")
        }

        val result = mutableListOf<PrinterCommand>()
        // SrMessage is always first; the data message is added only when there are bytes to send.
        result.add(ResponseFactory.SrMessage())
        if (report.isNotEmpty()) {
            result.add(ResponseFactory.SdDataMessage(
                0x01,
                0x00,
                report.toByteArray()
            ))
        }
        return result
    }

    suspend fun createExtrasRequest(extras: List<Extra>): PrinterCommand =
        createSetExtrasWithoutVatRequest(extras)

    /**
     * Uses the same sum, truncation and 99999 limit as createDisplayExtrasRequest.
     */
    suspend fun createSetExtrasWithoutVatRequest(extras: List<Extra>): PrinterCommand {
        var totalPrice = Money.zero
        extras.forEach {
            totalPrice = totalPrice.add2(it.price)
        }

        if (totalPrice.amount.toInt() <= 99999) {
            return ResponseFactory.ExpenseMessage(charge(totalPrice), 5)
        } else {
            throw PrinterException("Total extras is too big, max is 99999")
        }
    }

    suspend fun createSetPaymentRequests(payment: Payment2): List<PrinterCommand> {
        val result = mutableListOf<PrinterCommand>()
        // A tip is charged only when it is strictly positive.
        if (payment.tip.amount > BigDecimal.ZERO) {
            result.add(ResponseFactory.TotalIncomeMessage(charge(payment.tip)))
        }
        // An expense request for zero extras always precedes the request carrying the real extras.
        result.add(createDisplayExtrasRequest(emptyList()))
        result.add(createExtrasRequest(payment.extras))

        if (payment is Payment2.CreditCardPayment) {
            result.add(ResponseFactory.getCardMessage(
                payment.cardNumber.replace('X', '1'),
                payment.expiryDate
            ))
        } else {
            // Only cash, prepaid badge and zero-tip payments map to a type code; any other
            // non-card payment throws.
            val ptype = when (payment) {
                is Payment2.CashPayment         -> SetPaymentTypeMessage.PaymentType2.Cash
                is Payment2.PrepaidBadgePayment -> SetPaymentTypeMessage.PaymentType2.Invoice
                is Payment2.ZeroTipPayment      -> SetPaymentTypeMessage.PaymentType2.NoShow
                else -> {
                    throw PrinterException("Should never happen!! Wrong payment type: $payment")
                }
            }
            result.add(SetPaymentTypeMessage(
                paymentType = ptype.code
            ))
        }
        return result
    }
}
