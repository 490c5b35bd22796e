/*
 * Maps a reader state to a QrcCancelReason. Only ResetDelayState and TimeoutState carry a number
 * into the reason: their delay and timeout millis go into AboveMaximum and BelowMinimum. Scanning,
 * pairing and connected states map to NotAuthenticated, and ready and closed states map to
 * TechnicalError.
 */
package qrc.transaction;

import app.payment.ReaderStateSource.ReaderState;
import kotlin.NoWhenBranchMatchedException;

public final class ReaderStateMapper {
    public static final QrcCancelReason toCancelReason(ReaderState readerState) {
        QrcCancelReason cancelReason;
        if (readerState instanceof ReaderState.ResetDelayState) {
            // A new reason is built on each call, holding the millis unchanged; for example, a
            // delay of 5000 gives an AboveMaximum built from 5000.
            cancelReason = new QrcCancelReason.AboveMaximum(((ReaderState.ResetDelayState) readerState).getDelayMillis());
        } else if (readerState instanceof ReaderState.TimeoutState) {
            cancelReason = new QrcCancelReason.BelowMinimum(((ReaderState.TimeoutState) readerState).getTimeoutMillis());
        } else if (readerState instanceof ReaderState.ScanningState) {
            cancelReason = QrcCancelReason.NotAuthenticated.INSTANCE;
        } else if (readerState instanceof ReaderState.PairingState) {
            cancelReason = QrcCancelReason.NotAuthenticated.INSTANCE;
        } else if (readerState instanceof ReaderState.ReadyState) {
            cancelReason = QrcCancelReason.TechnicalError.INSTANCE;
        } else if (readerState instanceof ReaderState.ClosedState) {
            cancelReason = QrcCancelReason.TechnicalError.INSTANCE;
        } else {
            // IdleState is treated as unreachable and raises AssertionError; null or any other
            // unknown state throws NoWhenBranchMatchedException.
            if (!(readerState instanceof ReaderState.ConnectedState)) {
                if (readerState instanceof ReaderState.IdleState) {
                    throw new AssertionError();
                } else {
                    throw new NoWhenBranchMatchedException();
                }
            }

            cancelReason = QrcCancelReason.NotAuthenticated.INSTANCE;
        }

        return cancelReason;
    }
}
