/*
 * Maps notice severities to stored integer codes and their color resources.
 */
package ui.notice

import app.resources.ColorIds

enum class NoticeLevel(val code: Int, val colorRes: Int) {

    DEFAULT(0, ColorIds.DEFAULT),
    INFO(1, ColorIds.INFO),
    SUCCESS(2, ColorIds.SUCCESS),
    HIGHLIGHT(3, ColorIds.HIGHLIGHT),
    WARNING(4, ColorIds.WARNING),
    ERROR(5, ColorIds.ERROR);

    companion object Lookup {
        /**
         * Unknown codes fall back to DEFAULT. For example, 9 gives DEFAULT while 4 gives WARNING.
         */
        fun fromCode(value: Int): NoticeLevel {
            return values().firstOrNull { param -> param.code == value } ?: DEFAULT
        }
    }
}
