/*
 * Maps integer codes to selection modes, with SINGLE for any unmatched code.
 */
package app.attrs

enum class SelectionMode(val code: Int) {
    SINGLE(0), RANGE(1);

    companion object {

        fun fromCode(value: Int): SelectionMode = values().firstOrNull { it.code == value } ?: SINGLE
    }
}
