package app.datatypes

enum class Activity2 {
    Inactive,
    Active;

    /**
     * Inactive is the only value for which this returns false.
     */
    fun isActive(): Boolean = this == Active

    companion object {
        /** The meter's flag byte: 0 inactive, any other active. */
        fun parse(code: Byte): Activity2 = if (code.toInt() == 0) Inactive else Active
    }
}
