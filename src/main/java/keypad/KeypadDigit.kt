package keypad

/** One keypad press: the key, and for RAW the digit typed (0 for the other keys). */
data class KeypadDigit(val key: KeypadKey, val value: Int = 0)
