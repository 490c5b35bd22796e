/*
 * Atomic int counter contract, implemented by AtomicIntegerCounter over AtomicInteger.
 */
package payment.state;

public interface AtomicCounter {
    int incrementAndGet();

    boolean compareAndSet(int expect, int update);
}
