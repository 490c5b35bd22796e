/*
 * Models a message as one or more packets, either given directly or built by splitting a payload
 * into chunks of at most 261 bytes. Addressing and command codes come from the first packet, and
 * payload joins every packet's body in order. Equality and hash depend only on the packet list.
 */
package app.datatypes

class Message2 (
    val packets: List<Packet>
) {
    constructor(command: String, data: ByteArray) : this(splitIntoPackets(command, data))

    /**
     * packets[0] throws on an empty list, so at least one packet is required; splitIntoPackets
     * always yields one or more.
     */
    private val sourceDevice = packets[0].sourceDevice
    private val destinationDevice = packets[0].destinationDevice
    private val commandCode = packets[0].commandCode
    private val subCommandCode = packets[0].subCommandCode
    val commandKey = "${commandCode.toChar()}${subCommandCode.toChar()}"

    val payload: ByteArray = packets
        .map { it.body }
        .fold(ArrayList<Byte>()) { acc: ArrayList<Byte>, bytes: List<Byte> -> acc.addAll(bytes); acc }
        .toByteArray()

    companion object {
        private fun splitIntoPackets(command: String, data: ByteArray): List<Packet> {
            // Both branches give 261, so the command does not change the chunk size.
            val MAX_BODY_SIZE = if (command == "SD") 261 else 261

            // Empty data still gives one packet with an empty body; e.g. 600 bytes gives
            // ceil(600/261) = 3 packets.
            val amountOfPackets: Int = Math.max(
                1, Math.ceil(data.size.toDouble() / MAX_BODY_SIZE.toDouble()).toInt()
            )

            return (0 until amountOfPackets).map { i ->
                val amount = if (i == amountOfPackets - 1) data.size - i * MAX_BODY_SIZE else MAX_BODY_SIZE

                val body = data.sliceArray(i * MAX_BODY_SIZE until (amount + i * MAX_BODY_SIZE)).toList()

                // Every packet goes from Device2 to Device1, and command's first two characters
                // become the codes, so command needs at least two characters. Packet numbers wrap
                // through 0 to 7.
                Packet (
                    DeviceId.Device2,
                    DeviceId.Device1,
                    command[0].toByte(),
                    command[1].toByte(),
                    (i % 8).toByte(),
                    body
                )
            }
        }
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Message2) return false

        if (packets != other.packets) return false

        return true
    }

    override fun hashCode(): Int {
        return packets.hashCode()
    }

    override fun toString(): String {
        return "Message(packets=$packets)"
    }
}
