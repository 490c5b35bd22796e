/*
 * Models a transaction's accessibility setting as none, high contrast or speech, where the last
 * two carry a theme.
 */
package app.cardpayment

import card.reader.ContrastTheme

sealed class AccessibilityMode {

    object Disabled : AccessibilityMode() {
        override fun equals(other: Any?): Boolean = other === this
    }

    class HighContrast(val config: ContrastTheme) : AccessibilityMode() {

        /**
         * Equal only when both hold the very same theme instance, so a copy with equal content
         * compares unequal.
         */
        override fun equals(other: Any?): Boolean = other is HighContrast && other.config === this.config
    }

    class Speech(val config: ContrastTheme) : AccessibilityMode() {

        override fun equals(other: Any?): Boolean = other is Speech && other.config === this.config

    }

}
