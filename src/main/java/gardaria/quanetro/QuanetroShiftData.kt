/*
 * Builds the JSON text for a shift record. Free-text fields are escaped by hand and interpolated
 * into a string template. The brand, type and encoding are written through their toString.
 */
package gardaria.quanetro

class QuanetroShiftData(
    private val quanetroType: MeterType,
    private val shiftData: String,
    private val vehicleId: String = "",
    private val organizationId: String = "",
    private val organizationName: String = "",
    private val quanetroBrand: QuanetroBrand,
    private val shiftDataEncoding: ShiftDataEncoding,
    private val client: String
) {

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote isn't
     * doubled again: a"b becomes a\"b. Defaulted fields come out as "".
     */
    fun toJson(): String = """
            {
                "registrationNumber": "${vehicleId.escapeJson()}",
                "organizationNumber": "${organizationId.escapeJson()}",
                "organizationName": "${organizationName.escapeJson()}",
                "quanetroBrand": "$quanetroBrand",
                "quanetroType": "$quanetroType",
                "shiftDataEncoding": "$shiftDataEncoding",
                "shiftData": "${shiftData.escapeJson()}",
                "client": "${client.escapeJson()}"
            }
            """.trimIndent()

    // Escapes characters that would otherwise end or break a JSON string value
    private fun String.escapeJson(): String =
        replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
}
