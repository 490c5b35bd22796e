/*
 * Builds a TransactionFlow whose service state is already failed with NotAuthenticated for the
 * given checkout id, passing null as its second argument.
 */
package qrc.transaction;

import java.util.UUID;

import qrc.transaction.QrcPaymentService.QrcServiceState;

public final class IdleStateFactory {

    public static final TransactionFlow createIdleState(UUID checkoutId) {
        return buildIdleState(checkoutId);
    }

    private static final TransactionFlow buildIdleState(UUID checkoutId) {
        return new TransactionFlow(new QrcServiceState.FailedServiceState(checkoutId, QrcCancelReason.NotAuthenticated.INSTANCE), null);
    }

}
