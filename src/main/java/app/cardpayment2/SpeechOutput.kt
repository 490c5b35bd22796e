package app.cardpayment2

import app.cardpayment.AccessibilityMode
import card.reader.ContrastOption

/** Speaks the payment screens' texts for the accessibility modes (seeing-impaired helper, payment prompts). */
interface SpeechOutput {
    /** Speaks [text]; [id] tells apart what is spoken (a view id or a prompt's duration). */
    fun speak(id: Long, text: CharSequence)

    fun updateMode(mode: AccessibilityMode, contrast: ContrastOption)
}
