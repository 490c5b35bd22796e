/*
 * Adapts PaymentStateMachine.transition to a ReaderState callback. Both arguments are cast to
 * ReaderStateMachine.ReaderState, so any other ReaderState subtype throws ClassCastException.
 */
package payment.state

import card.reader.ReaderState

internal class MutateStateFunction constructor(private val `receiver`: PaymentStateMachine) :
  (ReaderState, ReaderState) -> Unit {
  override fun invoke(p1: ReaderState, p2: ReaderState) {
    mutateState(p1, p2)
  }

  fun mutateState(older: ReaderState, newer: ReaderState) {
    receiver.transition(older as ReaderStateMachine.ReaderState, newer as ReaderStateMachine.ReaderState)
  }
}
