/*
 * The two ways a modal fragment can present its content.
 */
package app.modal

enum class DialogStyle {
    MODAL_DIALOG, MODAL_BOTTOM_SHEET
}
