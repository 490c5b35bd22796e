/*
 * Lists the button styles. Each bundles stroke, background, ripple, icon and text colour ids from
 * ColorIds with a stroke width from Dimen. ButtonAttributes selects an entry by ordinal, so
 * entries must keep their declared order to match stored attribute values. Every variant here uses
 * the same stroke width, and each one uses the same id for its icon tint and text colour.
 */
package app.ui.button

import app.resources.ColorIds
import app.resources.Dimen

enum class ButtonVariant(
    val strokeColor: Int,
    val backgroundTint: Int,
    val rippleColor: Int,
    val strokeWidth: Int,
    val iconTint: Int,
    val textColor: Int
) {
    /**
     * This is the variant chosen when no buttonVariant attribute is set.
     */
    PRIMARY(
        strokeColor = ColorIds.primaryStroke,
        backgroundTint = ColorIds.primaryBackground,
        rippleColor = ColorIds.primaryRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds.primaryContent,
        textColor = ColorIds.primaryContent
    ),

    SECONDARY(
        strokeColor = ColorIds.secondaryStroke,
        backgroundTint = ColorIds.secondaryBackground,
        rippleColor = ColorIds.secondaryRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds.secondaryContent,
        textColor = ColorIds.secondaryContent
    ),

    DESTRUCTIVE(
        strokeColor = ColorIds.destructiveStroke,
        backgroundTint = ColorIds.destructiveBackground,
        rippleColor = ColorIds.destructiveRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds.destructiveContent,
        textColor = ColorIds.destructiveContent
    ),

    /**
     * Has its own full colour set, separate from DESTRUCTIVE's.
     */
    DESTRUCTIVE_SOLID(
        strokeColor = ColorIds.destructiveSolidStroke,
        backgroundTint = ColorIds.destructiveSolidBackground,
        rippleColor = ColorIds.destructiveSolidRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds.destructiveSolidContent,
        textColor = ColorIds.destructiveSolidContent
    ),

    MINOR(
        strokeColor = ColorIds.minorStroke,
        backgroundTint = ColorIds.minorBackground,
        rippleColor = ColorIds.minorRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds.minorContent,
        textColor = ColorIds.minorContent
    ),

    INLINE(
        strokeColor = ColorIds.inlineStroke,
        backgroundTint = ColorIds.inlineBackground,
        rippleColor = ColorIds.inlineRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds.inlineContent,
        textColor = ColorIds.inlineContent
    ),

    /**
     * Shares its stroke, background and ripple ids with INLINE and differs only in the content
     * colour used for the icon and text.
     */
    INLINE_DESTRUCTIVE(
        strokeColor = ColorIds.inlineStroke,
        backgroundTint = ColorIds.inlineBackground,
        rippleColor = ColorIds.inlineRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds.inlineDestructiveContent,
        textColor = ColorIds.inlineDestructiveContent
    )
}
