/*
 * Backs AtomicCounter with an AtomicInteger, whose inherited incrementAndGet and compareAndSet
 * satisfy the interface, and makes every numeric conversion final.
 */
package payment.state;

import java.util.concurrent.atomic.AtomicInteger;

public final class AtomicIntegerCounter extends AtomicInteger implements AtomicCounter {
    public AtomicIntegerCounter(int initialValue) {
        super(initialValue);
    }

    @Override
    public final byte byteValue() {
        // The cast keeps only the low 8 bits, so a value of 300 yields 44.
        return (byte) super.intValue();
    }

    @Override
    public final double doubleValue() {
        return super.doubleValue();
    }

    @Override
    public final float floatValue() {
        return super.floatValue();
    }

    @Override
    public final int intValue() {
        return super.intValue();
    }

    @Override
    public final long longValue() {
        return super.longValue();
    }

    @Override
    public final short shortValue() {
        // The cast keeps only the low 16 bits, so 70000 yields 4464.
        return (short) super.intValue();
    }
}
