/*
 * Defines message severity levels, each pairing an integer value with the background drawable,
 * icon color and default leading icon used to draw a message.
 */
package ui.message

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import app.resources.ColorIds
import app.resources.ImageIds

enum class MessageLevel(
    val value: Int,
    @DrawableRes
    val background: Int,
    @ColorRes
    val iconColor: Int,
    @DrawableRes
    val defaultLeadingIcon: Int,
) {
    /**
     * DEFAULT and INFO share the info icon and differ only in background and icon color.
     */
    DEFAULT(
        0,
        ImageIds.defaultBackground,
        ColorIds.defaultIconColor,
        ImageIds.infoIcon
    ),
    INFO(
        1,
        ImageIds.infoBackground,
        ColorIds.infoIconColor,
        ImageIds.infoIcon
    ),

    SUCCESS(
        2,
        ImageIds.successBackground,
        ColorIds.successIconColor,
        ImageIds.successIcon
    ),

    WARNING(
        3,
        ImageIds.warningBackground,
        ColorIds.warningIconColor,
        ImageIds.warningIcon
    ),

    ERROR(
        4,
        ImageIds.errorBackground,
        ColorIds.errorIconColor,
        ImageIds.errorIcon
    );

    companion object {
        /**
         * Unknown integers resolve to DEFAULT, so 7 gives DEFAULT while 3 gives WARNING.
         */
        fun fromValue(value: Int) = MessageLevel.values().firstOrNull { it.value == value } ?: MessageLevel.DEFAULT
    }
}
