/*
 * States an option can be in: normal, selected, or disabled.
 */
package app.select

enum class OptionState {
    DEFAULT,
    SELECTED,
    DISABLED
}
