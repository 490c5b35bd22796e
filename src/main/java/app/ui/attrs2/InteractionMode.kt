package app.ui.attrs2

enum class InteractionMode(val value: Int) {
    //NOTE: Must match the enum values of the styled attribute
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        /**
         * Unknown values fall back to STATIC instead of throwing.
         */
        fun fromValue(value: Int) = InteractionMode.values().firstOrNull { it.value == value } ?: STATIC
    }
}
