package gardaria.messages

import app.datatypes.Amount
import app.datatypes.UInt16
import app.datatypes.SimpleCommand
import app.settings.ItemData
import app.binary.ByteReader
import app.binary.MessageMapper
import app.dispatch.FieldSpec
import app.dispatch.ListSpec
import java.io.EOFException

/**
 * The when in recordCode needs no else only because this class is sealed; a new subclass must add
 * its own branch there.
 */
sealed class ShiftRecord : SimpleCommand("SQ"), ItemData {

    companion object {
        /** A trip block: its number, the rest of its body, then its CRC; none left ends the list. */
        fun readTrip(reader: ByteReader, body: Int): Pair<Amount, UInt16> {
            if (reader.available() == 0) throw EOFException()
            val trip = Amount(reader.readUnsignedIntLE())
            reader.skip(body)
            return trip to UInt16(reader.readUnsignedShortLE())
        }
    }

    lateinit var allData: ByteArray

    @Throws(ValidationException::class)
    abstract fun verify()

    fun recordCode(): String {
        return when (this) {
            is ShortShiftRecord -> "SVE06"
            is LongShiftRecord -> recordType
        }
    }

    /**
     * On the wire: the record type (5 bytes) at the head of its 545-byte header, the header CRC, then the trip blocks
     * (666 bytes: the trip number first, the block's CRC last) to the end of the message.
     */
    class LongShiftRecord protected constructor(
        @FieldSpec(bytes = 5) recordType: String,
        @FieldSpec(bytes = 540) header: Unit,
        headerCrc: UInt16,
        @ListSpec(size = Int.MAX_VALUE, parseFn = "trip") trips: List<TripEntry>,
    ) : ShiftRecord() {

        companion object {
            fun trip(reader: ByteReader, mapper: MessageMapper) = TripEntry(readTrip(reader, 660))
        }

        var recordType: String = recordType
            private set

        private var headerCrc: UInt16 = headerCrc

        private var trips: List<TripEntry> = trips

        @Throws(ValidationException::class)
        override fun verify() {
            val crcCalculator = CrcCalculatorFactory.create()
            // The header CRC covers bytes 0..544. The first trip block starts at 547, so bytes 545
            // and 546 fall outside every checked range.
            var calculatedHeaderCrc = crcCalculator.calculate(allData, 0, 545)
            if (headerCrc.longValue() != calculatedHeaderCrc) {
                throw ValidationException(
                        "Shift header CRC check failed. " +
                                "Calculated crc: $calculatedHeaderCrc, " +
                                "expected: ${headerCrc.longValue()}")
            }
            // Trip blocks follow the header at a fixed stride, each with its own CRC
            val offset = 547
            // Trip i is checked over 664 bytes starting at 547 + 666 * i, e.g. trip 2 covers
            // 1879..2542. With no trips only the header is checked, and the first mismatch ends
            // the check.
            for ((index, tripEntry) in trips.withIndex()) {
                calculatedHeaderCrc = CrcCalculatorFactory.create()
                        .calculate(allData, offset + index * 666, 664)
                if (tripEntry.crc.longValue() != calculatedHeaderCrc) {
                    throw ValidationException(
                            "Trip ${tripEntry.trip} CRC check failed. " +
                                    "Calculated crc: $calculatedHeaderCrc, " +
                                    "expected: ${tripEntry.crc.longValue()}")
                }
            }
        }

        class TripEntry(entry: Pair<Amount, UInt16>) {

            companion object {}

            var trip: Amount = entry.first
                private set

            var crc: UInt16 = entry.second
                private set
        }
    }

    /** On the wire: the 102-byte header, its CRC, then the trip blocks (633 bytes) to the end of the message. */
    class ShortShiftRecord protected constructor(
        @FieldSpec(bytes = 102) header: Unit,
        headerCrc: UInt16,
        @ListSpec(size = Int.MAX_VALUE, parseFn = "trip") trips: List<TripEntry>,
    ) : ShiftRecord() {

        companion object {
            fun trip(reader: ByteReader, mapper: MessageMapper) = TripEntry(readTrip(reader, 627))
        }

        private var headerCrc: UInt16 = headerCrc

        private var trips: List<TripEntry> = trips

        @Throws(ValidationException::class)
        override fun verify() {
            val crcCalculator = CrcCalculatorFactory.create()
            // Same scheme as the long record: header 0..101, trips from 104 with stride 633 and
            // 631 checked bytes, e.g. trip 1 covers 737..1367.
            var calculatedHeaderCrc = crcCalculator.calculate(allData, 0, 102)
            if (headerCrc.longValue() != calculatedHeaderCrc) {
                throw ValidationException(
                        "Shift header CRC check failed. " +
                                "Calculated crc: $calculatedHeaderCrc, " +
                                "expected: ${headerCrc.longValue()}")
            }
            // Trip blocks follow the header at a fixed stride, each with its own CRC
            val offset = 104
            for ((index, tripEntry) in trips.withIndex()) {
                calculatedHeaderCrc = CrcCalculatorFactory.create()
                        .calculate(allData, offset + index * 633, 631)
                if (tripEntry.crc.longValue() != calculatedHeaderCrc) {
                    throw ValidationException(
                            "Trip ${tripEntry.trip} CRC check failed. " +
                                    "Calculated crc: $calculatedHeaderCrc, " +
                                    "expected: ${tripEntry.crc.longValue()}")
                }
            }
        }

        class TripEntry(entry: Pair<Amount, UInt16>) {

            companion object {}

            var trip: Amount = entry.first
                private set

            var crc: UInt16 = entry.second
                private set
        }
    }

    class ValidationException(msg: String) : Exception(msg)
}
