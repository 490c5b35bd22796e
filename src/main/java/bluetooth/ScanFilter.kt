/*
 * Describes which advertisements a scan should report and is created through Builder. Any
 * criterion left null matches everything.
 */
package bluetooth

import java.util.UUID

class ScanFilter private constructor(
    val type: ScanFilterMode,
    val serviceUuid: UUID?,
    val address: String?
) {

    /**
     * Both criteria must hold: a set service UUID must appear in the advertisement's list, and a
     * set address must match exactly. A filter with neither set matches every advertisement.
     */
    fun matches(advertisement: Advertisement): Boolean {
        if (serviceUuid != null && !advertisement.serviceUuids.contains(serviceUuid)) return false
        return address == null || address == advertisement.address
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ScanFilter) return false
        // type counts toward equality and hashing but plays no part in matches().
        return type == other.type && serviceUuid == other.serviceUuid && address == other.address
    }

    /**
     * Uses the usual 31-multiplier combination, with null fields contributing 0, which keeps it
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = result * 31 + (serviceUuid?.hashCode() ?: 0)
        result = result * 31 + (address?.hashCode() ?: 0)
        return result
    }

    class Builder(private val type: ScanFilterMode) {
        private var serviceUuid: UUID? = null
        private var address: String? = null

        fun setAddress(address: String): Builder {
            this.address = address
            return this
        }

        fun setServiceUuid(serviceUuid: UUID): Builder {
            this.serviceUuid = serviceUuid
            return this
        }

        fun build() = ScanFilter(type, serviceUuid, address)
    }
}
