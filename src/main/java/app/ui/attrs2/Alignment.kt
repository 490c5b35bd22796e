package app.ui.attrs2

enum class Alignment(val value: Int) {
    //NOTE: Must match the enum values of the styled attribute
    START(0),
    END(1);

    companion object {
        /**
         * Unknown values fall back to START instead of throwing.
         */
        fun fromValue(value: Int) = Alignment.values().firstOrNull { it.value == value } ?: START
    }
}
