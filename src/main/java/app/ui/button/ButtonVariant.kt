package app.ui.button

import app.resources.ColorIds2
import app.resources.Dimen

/**
 * Each entry bundles the resource ids for one button style.
 */
enum class ButtonVariant(
    val strokeColor: Int,
    val backgroundTint: Int,
    val rippleColor: Int,
    val strokeWidth: Int,
    val iconTint: Int,
    val textColor: Int
) {
    PRIMARY(
        strokeColor = ColorIds2.primaryStroke,
        backgroundTint = ColorIds2.primaryBackground,
        rippleColor = ColorIds2.primaryRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds2.primaryContent,
        textColor = ColorIds2.primaryContent
    ),

    SECONDARY(
        strokeColor = ColorIds2.secondaryStroke,
        backgroundTint = ColorIds2.secondaryBackground,
        rippleColor = ColorIds2.secondaryRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds2.secondaryContent,
        textColor = ColorIds2.secondaryContent
    ),

    DESTRUCTIVE(
        strokeColor = ColorIds2.destructiveStroke,
        backgroundTint = ColorIds2.destructiveBackground,
        rippleColor = ColorIds2.destructiveRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds2.destructiveContent,
        textColor = ColorIds2.destructiveContent
    ),

    DESTRUCTIVE_SOLID(
        strokeColor = ColorIds2.destructiveSolidStroke,
        backgroundTint = ColorIds2.destructiveSolidBackground,
        rippleColor = ColorIds2.destructiveSolidRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds2.destructiveSolidContent,
        textColor = ColorIds2.destructiveSolidContent
    ),

    MINOR(
        strokeColor = ColorIds2.minorStroke,
        backgroundTint = ColorIds2.minorBackground,
        rippleColor = ColorIds2.minorRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds2.minorContent,
        textColor = ColorIds2.minorContent
    ),

    INLINE(
        strokeColor = ColorIds2.inlineStroke,
        backgroundTint = ColorIds2.inlineBackground,
        rippleColor = ColorIds2.inlineRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds2.inlineContent,
        textColor = ColorIds2.inlineContent
    ),

    INLINE_DESTRUCTIVE(
        strokeColor = ColorIds2.inlineStroke,
        backgroundTint = ColorIds2.inlineBackground,
        rippleColor = ColorIds2.inlineRipple,
        strokeWidth = Dimen.strokeWidth,
        iconTint = ColorIds2.inlineDestructiveContent,
        textColor = ColorIds2.inlineDestructiveContent
    )
}
