/*
 * Maps integer codes to scale modes; any unknown code falls back to DEFAULT.
 */
package ui.style

enum class ScaleMode(val value: Int) {
    DEFAULT(0),
    AVERAGE(1),
    FLEXIBLE(2);

    companion object {
        fun fromValue(value: Int): ScaleMode {
            return values().find { it.value == value } ?: DEFAULT
        }
    }
}
