package keypad

/** The kind of key pressed on an amount keypad: a digit, the "00" key, or backspace. */
enum class KeypadKey {
    RAW,
    DOUBLE_ZERO,
    BACK
}
