package app.cardpayment2

import card.reader.AccessibilityMode
import card.reader.ContrastOption

/**
 * What the accessibility gestures of a payment on the phone's reader choose from: the modes offered
 * now and each mode's contrast options.
 */
class GestureHandler private constructor(
    val modes: ItemsProvider,
    val configurations: (AccessibilityMode) -> List<ContrastOption?>,
) {
    companion object {
        fun create(modes: ItemsProvider, configurations: (AccessibilityMode) -> List<ContrastOption?>) =
            GestureHandler(modes, configurations)
    }
}
