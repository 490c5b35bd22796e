/*
 * Maps integer codes to sizes; any unknown code falls back to MEDIUM.
 */
package ui.style

enum class Size(val value: Int) {
    SMALL(0),
    MEDIUM(1),
    LARGE(2);

    companion object {
        fun fromValue(value: Int): Size {
            return values().find { it.value == value } ?: MEDIUM
        }
    }
}
