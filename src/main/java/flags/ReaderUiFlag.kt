package flags

/** Switches the card-reader screens to the newer reader UI (discovery and tipping host screens). */
object ReaderUiFlag {
    @JvmStatic
    var enabled: Boolean = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
