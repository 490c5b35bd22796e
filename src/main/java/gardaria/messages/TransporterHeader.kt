/*
 * Holds a transport company's header text with no wire tag and pulls an organisation number out of
 * the ID field. Only organizationName is public; the address, city, ID, phone and skip fields are
 * private, but all of them count in equals, hashCode and toString. Every getter applies !!, so
 * equals, hashCode, toString and extractOrgNumber throw NullPointerException while a field they
 * read is null.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class TransporterHeader protected constructor() : SimpleCommand(null) {

    companion object {

        /**
         * Matches "org" and "nr" in any letter case, with an optional dot between them, then an
         * optional colon and at most one space, and captures the digits and hyphens that follow:
         * "Org.nr: 556677-1234" yields "556677-1234", while "org nr 12" does not match because of
         * the space between org and nr.
         */
        private val orgNrPattern = Regex("[Oo][Rr][Gg]\\.?[Nn][Rr]:? ?([0123456789-]+)")
    }

    val organizationName: String? = null
        get() = field!!

    @Suppress("PropertyName")
    private val organizationAddress: String? = null
        get() = field!!

    private val organizationCity: String? = null
        get() = field!!

    @Suppress("PropertyName")
    private val organizationID: String? = null
        get() = field!!

    private val organizationPhone: String? = null
        get() = field!!

    private val skip: Unit? = null
        get() = field!!

    fun extractOrgNumber(): String {
        // Only the first match counts; with no match the result is the empty string rather than
        // null.
        return orgNrPattern.find(this.organizationID!!)?.groups?.get(1)?.value ?: ""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransporterHeader) return false
        if (organizationName != other.organizationName) return false
        if (organizationAddress != other.organizationAddress) return false
        if (organizationCity != other.organizationCity) return false
        if (organizationID != other.organizationID) return false
        if (organizationPhone != other.organizationPhone) return false
        if (skip != other.skip) return false
        return true
    }

    /**
     * Combines the fields with a multiplier of 31, in the same order that equals compares them, so
     * equal headers hash alike; skip holds only Unit, so it adds the same value every time.
     */
    override fun hashCode(): Int {
        var result = organizationName.hashCode()
        result = 31 * result + organizationAddress.hashCode()
        result = 31 * result + organizationCity.hashCode()
        result = 31 * result + organizationID.hashCode()
        result = 31 * result + organizationPhone.hashCode()
        result = 31 * result + skip.hashCode()
        return result
    }

    override fun toString(): String {
        return "TransporterHeader(organizationName=$organizationName, organizationAddress=$organizationAddress, organizationCity=$organizationCity, organizationID=$organizationID, organizationPhone=$organizationPhone, skip=$skip)"
    }
}
