/*
 * Tests that every bit of flags is set in value: value 6 with flags 2 is true, value 4 with flags
 * 2 is false, and flags 0 is always true.
 */
package app.ble;

public final class BitMasks {
   public static final boolean hasFlags(int value, int flags) {
      return contains(value, flags);
   }

   private static final boolean contains(int value, int flags) {
      return (value & flags) == flags;
   }
}
