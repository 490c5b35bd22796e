package ui.message

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import app.resources.ColorIds2
import app.resources.ImageIds

/**
 * value is the integer that OttoMessageAttributes reads from OttoMessageType. Keep it unique,
 * since fromValue takes the first match.
 */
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
     * DEFAULT shares infoIcon with INFO and differs only in background and icon colour.
     */
    DEFAULT(
        0,
        ImageIds.defaultBackground,
        ColorIds2.defaultIconColor,
        ImageIds.infoIcon
    ),
    INFO(
        1,
        ImageIds.infoBackground,
        ColorIds2.infoIconColor,
        ImageIds.infoIcon
    ),

    SUCCESS(
        2,
        ImageIds.successBackground,
        ColorIds2.successIconColor,
        ImageIds.successIcon
    ),

    WARNING(
        3,
        ImageIds.warningBackground,
        ColorIds2.warningIconColor,
        ImageIds.warningIcon
    ),

    ERROR(
        4,
        ImageIds.errorBackground,
        ColorIds2.errorIconColor,
        ImageIds.errorIcon
    );

    companion object {
        /**
         * Unmatched values fall back to DEFAULT, e.g. 7 gives DEFAULT.
         */
        fun fromValue(value: Int) = MessageLevel.values().firstOrNull { it.value == value } ?: MessageLevel.DEFAULT
    }
}
