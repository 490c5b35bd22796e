/*
 * Maps integer codes to alignments; any unknown code falls back to TOP.
 */
package ui.style

enum class Alignment(val value: Int) {
    TOP(0),
    CENTER(1),
    BOTTOM(2);

    companion object {
        fun fromValue(value: Int): Alignment {
            return values().find { it.value == value } ?: TOP
        }
    }
}
