package gardaria.messages

import app.datatypes.Amount
import app.datatypes.CarId
import app.datatypes.SimpleCommand
import app.settings.ItemData

/**
 * The when in recordCode needs no else only because this class is sealed; a new subclass must add
 * its own branch there.
 */
sealed class LoggerProvider : SimpleCommand("SQ"), ItemData {

    companion object {}

    lateinit var allData: ByteArray

    @Throws(ValidationException::class)
    abstract fun verify()

    fun recordCode(): String {
        return when (this) {
            is ShortShiftRecord -> "SVE06"
            is LongShiftRecord -> recordType
        }
    }

    class LongShiftRecord protected constructor() : LoggerProvider() {

        companion object {}

        lateinit var recordType: String
            private set

        private lateinit var headerCrc: CarId

        private lateinit var trips: List<TripEntry>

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

        class TripEntry {

            companion object {}

            lateinit var trip: Amount
                private set

            lateinit var crc: CarId
                private set
        }
    }

    class ShortShiftRecord protected constructor() : LoggerProvider() {

        companion object {}

        private lateinit var headerCrc: CarId

        private lateinit var trips: List<TripEntry>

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

        class TripEntry {

            companion object {}

            lateinit var trip: Amount
                private set

            lateinit var crc: CarId
                private set
        }
    }

    class ValidationException(msg: String) : Exception(msg)
}
