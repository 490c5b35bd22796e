/*
 * Adapts PaymentStateMachine2.mutate to a two-argument ReaderState callback, passing the older
 * state first and the newer one second.
 */
package payment.state

import card.reader.ReaderState

class DatecsV1MutateFunction constructor(private val `receiver`: PaymentStateMachine2) :
  (ReaderState, ReaderState) -> Unit {
  override fun invoke(p1: ReaderState, p2: ReaderState) {
    mutateState(p1, p2)
  }

  fun mutateState(older: ReaderState, newer: ReaderState) {
    receiver.mutate(older, newer)
  }
}
