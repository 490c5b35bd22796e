/*
 * Describes a tip amount outside the allowed range, with a translated label and hint and the bound
 * that was crossed. Both texts are looked up once, at construction, in the Device translation
 * scope. AmountTooHigh takes its hint key from the caller, while AmountTooLow always uses the
 * fixed too-low hint.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ErrorCode
import card.reader.Translations

sealed class GratuityLimit {
    abstract val label: String
    abstract val hint: String
    abstract val limit: Long

    class AmountTooHigh(
        strings: Translations,
        hintKey: Int,
        override val limit: Long,
    ) : GratuityLimit() {
        override val hint: String = strings.translateById(Translations.TranslationScope.Device, hintKey)
        override val label: String = strings.translateById(Translations.TranslationScope.Device, ErrorCode.AMOUNT_TOO_HIGH_LABEL)
    }

    class AmountTooLow(
        strings: Translations,
        override val limit: Long,
    ) : GratuityLimit() {
        override val hint: String = strings.translateById(Translations.TranslationScope.Device, ErrorCode.AMOUNT_TOO_LOW_HINT)
        override val label: String = strings.translateById(Translations.TranslationScope.Device, ErrorCode.AMOUNT_TOO_LOW_LABEL)
    }
}
