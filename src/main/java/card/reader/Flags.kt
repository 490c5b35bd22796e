/*
 * Packs five reader capability flags into bits 0 to 4 of a Long and unpacks them again. fromBits
 * ignores any higher bits. verifiedOnly is derived once from signed and verified, and the two
 * gratuity checks read from verifiedOnly and active.
 */
package card.reader

class Flags constructor(
    private val active: Boolean,
    private val encrypted: Boolean,
    private val signed: Boolean,
    private val verified: Boolean,
    private val extended: Boolean
) {
    /**
     * True only for verified and not signed: bits 0x08 give true, while 0x0C (signed and verified)
     * give false.
     */
    private val verifiedOnly = !signed && verified

    fun toBits(): Long {
        var flags = 0L
        // Each set flag ORs in its own bit, so active plus verified gives 1 | 8 = 9.
        flags = if (active) flags or 1L else flags
        flags = if (encrypted) flags or 2L else flags
        flags = if (signed) flags or 4L else flags
        flags = if (verified) flags or 8L else flags
        flags = if (extended) flags or 0x10L else flags

        return flags
    }

    fun getEncrypted() = encrypted
    fun getSigned() = signed
    fun getActive() = active
    fun getVerifiedOnly() = verifiedOnly
    fun getVerified() = verified
    fun getExtended() = extended

    /** The tip is chosen on the phone: a verified, unsigned reader (the phone itself, TouchV1). */
    fun supportsInAppGratuity() = verifiedOnly

    /** The reader asks for the tip on its own keypad. */
    fun supportsReaderGratuity() = active

    companion object FlagsFactory {
        /**
         * Inverse of toBits: for example 0x19 decodes to active, verified and extended.
         */
        fun fromBits(value: Long): Flags {
            return Flags(
                active = ((value and 1L) != 0L),
                encrypted = ((value and 2L) != 0L),
                signed = ((value and 4L) != 0L),
                verified = ((value and 8L) != 0L),
                extended = ((value and 0x10L) != 0L)
            )
        }
    }
}
