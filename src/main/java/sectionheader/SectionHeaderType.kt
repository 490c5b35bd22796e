package sectionheader

/** Section header sizes; value is the integer the sectionHeaderType attribute gives. */
enum class SectionHeaderType(val value: Int) {
    DEFAULT(0),
    SMALL(1);

    companion object {
        fun fromValue(value: Int): SectionHeaderType = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
