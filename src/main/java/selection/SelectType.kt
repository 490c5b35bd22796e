package selection

/** How an OttoSelect lets the user choose among its options. */
enum class SelectType {
    SINGLE,
    SINGLE_RADIO_BUTTON,
    MULTIPLE
}
