/*
 * Maps the integer codes 0 to 3 to reader modes and falls back to DEFAULT for any unknown code.
 */
package reader.attrs

enum class ReaderMode(val code: Int) {
    DEFAULT(0), SUCCESS(1), ERROR(2), DISABLED(3);

    companion object {
        fun fromCode(value: Int) = values().firstOrNull { it.code == value } ?: DEFAULT
    }
}
