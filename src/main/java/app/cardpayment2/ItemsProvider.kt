package app.cardpayment2

import card.reader.AccessibilityMode

/**
 * The accessibility modes to offer right now.
 */
interface ItemsProvider {
    fun getItems(): List<AccessibilityMode>
}
