/*
 * Maps integer codes to screen sizes. Any unmatched code, such as 7, falls back to SIZE_DEFAULT.
 */
package ui.size

enum class ScreenSize(val value: Int) {
    SIZE_SMALL(0),
    SIZE_MEDIUM(1),
    SIZE_LARGE(2),
    SIZE_DEFAULT(3);

    companion object SizeLookup {

        fun fromValue(value: Int): ScreenSize {
            return values().firstOrNull { it.value == value } ?: SIZE_DEFAULT
        }
    }
}
