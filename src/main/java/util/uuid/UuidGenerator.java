package util.uuid;

import java.util.UUID;

/**
 * Generator of time-based (version 1) UUIDs.
 */
public final class UuidGenerator {

    /**
     * Generates a new time-based UUID with random least significant bits.
     *
     * @return time-based {@link UUID}
     */
    public static UUID newTimeUuid() {
        // Delegates to the nested generator, so both entry points produce the same layout.
        return TimeUuidGenerator.newTimeUuid();
    }

    public static class TimeUuidGenerator {

        public static UUID newTimeUuid() {
            // 100 ns intervals since 1582-10-15, the UUID time epoch
            long time = (System.currentTimeMillis() * 10000) + 0x01B21DD213814000L;
            // low becomes time_low in the top 32 bits. The halves of high are swapped below so
            // time_mid comes before time_hi.
            int low = (int) time;
            int high = (int) (time >>> 32);

            // The low 64 bits come from a random UUID, so two calls in the same millisecond still
            // differ.
            long leastSigBits = UUID.randomUUID().getLeastSignificantBits();
            // time_low | time_mid | version 1 with time_hi
            long mostSigBits = ((long) low << 32) |
                    ((long) ((high << 16 | high >>> 16) & ~0xf000 | 0x1000) << 32 >>> 32);

            // Widening the swapped int to long sign-extends it. The left shift and unsigned right
            // shift by 32 keep only its low 32 bits.
            return new UUID(mostSigBits, leastSigBits);
        }
    }
}
