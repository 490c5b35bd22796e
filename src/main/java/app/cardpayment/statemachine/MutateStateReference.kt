/*
 * Forwards a from-to state change to the held state machine's transition method.
 */
package app.cardpayment.statemachine

import card.reader.ReaderState

internal class MutateStateReference(private val receiver: CardPaymentStateMachine) {
    fun mutateState(from: ReaderState, to: ReaderState) {
        receiver.transition(from, to)
    }
}
