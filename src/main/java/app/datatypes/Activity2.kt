package app.datatypes

enum class Activity2 {
    Inactive,
    Active;

    /**
     * Inactive is the only value for which this returns false.
     */
    fun isActive(): Boolean = this == Active

    companion object
}
