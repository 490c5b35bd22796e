package qrc.transaction;

import java.util.UUID;

import qrc.transaction.QrcService.QrcServiceState;

public final class IdleStateFactory {

    /**
     * Result wraps a FailedServiceState for this checkout id with reason NotAuthenticated, not an
     * initial state.
     */
    public static final TransactionFlowState createIdleState(UUID checkoutId) {
        return buildIdleState(checkoutId);
    }

    private static final TransactionFlowState buildIdleState(UUID checkoutId) {
        // 2 marks the second argument as left to its default
        return new TransactionFlowState(new QrcServiceState.FailedServiceState(checkoutId, QrcCancelReason.NotAuthenticated.INSTANCE), null, 2, null);
    }

}
