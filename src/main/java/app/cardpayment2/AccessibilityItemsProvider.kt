/*
 * Hands out the supplied accessibility modes only while the system's accessibility manager is
 * enabled and lists at least one enabled service, and an empty list otherwise. The items function
 * is called on each request, and only in the active case.
 */
package app.cardpayment2

import android.content.Context
import android.view.accessibility.AccessibilityManager
import card.reader.AccessibilityMode

internal class AccessibilityItemsProvider(
    private val context: Context,
    private val items: () -> List<AccessibilityMode>,
) : ItemsProvider {

    private fun isAccessibilityActive(): Boolean {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // -1 requests services of every feedback type
        val activeServicesList = accessibilityManager.getEnabledAccessibilityServiceList(-1)
        // Both checks must hold: an enabled manager with an empty service list still counts as
        // inactive.
        return accessibilityManager.isEnabled && activeServicesList.isNotEmpty()
    }

    override fun getItems(): List<AccessibilityMode> {
        return when (isAccessibilityActive()) {
            true -> items()
            else -> emptyList()
        }
    }
}
