/*
 * The label is "External" when external is true, otherwise "Internal".
 */
package app.config

class LinkMode(
    private val active: Boolean,
    private val external: Boolean = false
) {

    private val label = when {
        external -> "External"
        else -> "Internal"
    }

}
