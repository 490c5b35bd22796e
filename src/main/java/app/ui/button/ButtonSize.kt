/*
 * Gives each button size a minimum height, a text size and a line height, all from Dimen.
 * ButtonAttributes picks an entry by ordinal, so reordering entries changes which size a stored
 * attribute selects.
 */
package app.ui.button

import app.resources.Dimen

enum class ButtonSize(
    val minHeight: Int,
    val textSize: Int,
    val lineHeight: Int
) {
    DEFAULT(
        lineHeight = Dimen.defaultLineHeight,
        minHeight = Dimen.defaultMinHeight,
        textSize = Dimen.defaultTextSize
    ),

    SMALL(
        lineHeight = Dimen.smallLineHeight,
        minHeight = Dimen.smallMinHeight,
        textSize = Dimen.smallTextSize
    ),

    COMPACT(
        lineHeight = Dimen.compactLineHeight,
        minHeight = Dimen.compactMinHeight,
        textSize = Dimen.compactTextSize
    )
}
