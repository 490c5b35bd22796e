/*
 * Maps integer values to interaction modes; unknown values fall back to STATIC.
 */
package ui.message

enum class InteractionMode(val value: Int) {
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        fun fromValue(value: Int): InteractionMode = values().firstOrNull { it.value == value } ?: STATIC
    }
}
