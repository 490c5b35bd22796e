package app.cardpayment2

import card.reader.AccessibilityMode
import card.reader.ContrastOption

/**
 * Speaks the payment screens' texts for the accessibility modes (seeing-impaired helper, payment prompts).
 * The TouchV1 terminal's accessibility controller (app.cardpayment.statemachine.RefundsManager) is the implementation.
 */
interface SpeechOutput {
    /** Speaks [text]; [id] tells apart what is spoken (a view id or a prompt's duration). */
    fun speak(id: Long, text: CharSequence)

    /** Sets the spoken/contrast mode; null for both leaves accessibility. */
    fun updateMode(mode: AccessibilityMode?, contrast: ContrastOption?)

    /** A whole amount as the spoken prompts write it, in the default locale. */
    fun formatNumber(number: Long): String
}
