/*
 * Pairs a View with a RectF region as a value type.
 */
package accessibility2

import android.graphics.RectF
import android.view.View

data class ClickableItem(
    val view: View,
    val rect: RectF
)
