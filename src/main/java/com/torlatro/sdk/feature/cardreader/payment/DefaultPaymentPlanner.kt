/*
 * Decides whether a transaction may go ahead by checking it against stored configuration records,
 * returning Approved or a Rejected result that carries a specific PaymentError. The checks run in
 * a fixed order: the records are not empty, some records are labelled with the transaction's
 * currency code, one of those is tagged "EMV", its createdAt is positive (used as the minimum) and
 * its expiresAt is positive (used as the maximum). Finally the amount is compared with the
 * maximum, then the minimum. Non-local returns inside the nested let lambdas end the method at the
 * first check that fails.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ErrorCode
import app.cardpayment.PaymentTransaction
import app.cardpayment.StoredRecord
import card.reader.Translations
import com.torlatro.sdk.feature.cardreader.payment.PaymentPlanner.PlanResult
import com.torlatro.sdk.feature.cardreader.payment.PaymentError.*

class DefaultPaymentPlanner(private val strings: Translations) : PaymentPlanner {

    override fun plan(transaction: PaymentTransaction, records: List<StoredRecord>): PlanResult {
        // An empty list is rejected here with its own error; otherwise the currency filter below
        // would report it as an unsupported currency.
        if (records.isEmpty()) {
            return PlanResult.Rejected(
                EmptyConfigurationError(strings)
            )
        }
        val currencyCode = transaction.currency.currencyCode

        // The filter keeps every record whose label equals the currency code. If none match, the
        // return inside let exits plan itself, not just the lambda.
        val currentCurrencyConfig = records.filter { list ->
            list.label == currencyCode
        }.let { list ->
            if (list.isEmpty()) {
                return PlanResult.Rejected(CurrencyNotSupportedError(strings))
            }
            list
        }

        // find takes the first "EMV" record among the currency matches; when there is none, the
        // elvis on the last line rejects with PaymentMethodNotSupportedError.
        return currentCurrencyConfig.find { record -> record.tag == "EMV" }?.let cardReader@{ tag ->
            (tag.createdAt.takeIf { record -> record > 0 } ?: return PlanResult.Rejected(
                EmptyMinimumAmountError(strings)
            )).let mininum@{ min ->
                (tag.expiresAt.takeIf { record -> record > 0 } ?: return PlanResult.Rejected(
                    RequireBankVerificationError(
                        strings
                    )
                )).let maximum@{ max ->
                    if (transaction.amount > max) {
                        // Both comparisons are strict, so amounts equal to a bound pass. With min
                        // 100 and max 5000, an amount of 6000 gives AboveMaximum, 50 gives
                        // BelowMinimum, and 100 or 5000 is approved.
                        return PlanResult.Rejected(
                            AboveMaximumError(
                                strings.translateById(
                                    Translations.TranslationScope.Device,
                                    ErrorCode.ABOVE_MAXIMUM_TITLE
                                ),
                                strings.translateById(
                                    Translations.TranslationScope.Device,
                                    ErrorCode.ABOVE_MAXIMUM_MESSAGE
                                ),
                                max,
                                transaction.currency
                            )
                        )
                    }
                    if (transaction.amount < min) {
                        return PlanResult.Rejected(
                            BelowMinimumError(
                                strings.translateById(
                                    Translations.TranslationScope.Device,
                                    ErrorCode.BELOW_MINIMUM_TITLE
                                ),
                                strings.translateById(
                                    Translations.TranslationScope.Device,
                                    ErrorCode.BELOW_MINIMUM_MESSAGE
                                ),
                                min,
                                transaction.currency
                            )
                        )
                    }
                    // Labelled return makes Approved the value of the outer let, so the trailing
                    // elvis is not taken.
                    return@cardReader PlanResult.Approved
                }
            }
        } ?: return PlanResult.Rejected(PaymentMethodNotSupportedError(strings))
    }
}
