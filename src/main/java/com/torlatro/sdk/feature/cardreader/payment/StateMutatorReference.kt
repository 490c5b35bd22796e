/*
 * Adapts a transaction into a two-argument function that passes both states, in order, to its
 * applyStateChange.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal class StateMutatorReference(
    private val receiver: CardReaderTransaction
) : (Transaction.State, Transaction.State) -> Unit {
    override fun invoke(p1: Transaction.State, p2: Transaction.State) = receiver.applyStateChange(p1, p2)
}
