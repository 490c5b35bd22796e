/*
 * Maps stored integer codes to text sizes, using SIZE_MEDIUM for unknown codes such as 5.
 */
package ui.size2

enum class TextSize(val value: Int) {
    SIZE_SMALL(0),
    SIZE_MEDIUM(1),
    SIZE_LARGE(2);

    companion object Factory {
        fun fromValue(value: Int): TextSize {
            return values()
                .firstOrNull { it.value == value }
                ?: SIZE_MEDIUM
        }
    }
}
