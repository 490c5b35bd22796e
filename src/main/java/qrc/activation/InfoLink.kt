package qrc.activation

/**
 * The links of the QR info and activation screens; [linkId] is the href they carry in the texts.
 */
enum class InfoLink(val linkId: String) {
    READ_MORE("read_more"),
    PRIVACY_TERMS("privacy_terms"),
    GENERAL_TERMS("general_terms"),
    PAYMENT_TERMS("payment_terms"),
}
