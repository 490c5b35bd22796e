/*
 * Maps integer codes to interaction modes; any unknown code falls back to STATIC.
 */
package ui.style

enum class InteractionMode(val value: Int) {
    INTERACTIVE(0),
    STATIC(1);

    companion object {
        fun fromValue(value: Int): InteractionMode {
            return values().find { it.value == value } ?: STATIC
        }
    }
}
