package payment.state

class SequenceGenerator(
  private val initialValue: Int = 1,
  private val limit: Int = 128,
  private val counter: AtomicCounter = AtomicIntegerCounter(initialValue)
) {
  /**
   * With the defaults, results stay in 1..127. A counter that reaches 128 is reset, and 1 is
   * returned.
   */
  fun next(): Short {
    var value = counter.incrementAndGet()

    while (value >= limit) {
      if (counter.compareAndSet(value, initialValue)) {
        // The counter was reset
        return initialValue.toShort()
      }

      // Another thread modified the counter in the mean time,
      // get its value and try again
      value = counter.incrementAndGet()
    }

    return value.toShort()
  }
}
