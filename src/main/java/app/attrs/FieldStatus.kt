/*
 * Maps integer codes to field statuses, falling back to DEFAULT when unknown.
 */
package app.attrs

enum class FieldStatus(val code: Int) {
    DEFAULT(0), SUCCESS(1), ERROR(2), DISABLED(3);

    companion object {

        fun fromCode(value: Int): FieldStatus = values().firstOrNull { it.code == value } ?: DEFAULT
    }
}
