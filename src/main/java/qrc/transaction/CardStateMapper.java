/*
 * Translates QrcServiceState values into the coarser QrcFlowState values. Several service steps
 * collapse into one flow state: fetching the URL, connecting and subscribing all become
 * StartingFlowState. Processed and fetching-result both become AuthorizingFlowState. Only the
 * subscribed, completed and failed states carry data across, namely the QRC payload, the payment
 * and the failure reason. Every other match returns a shared singleton.
 */
package qrc.transaction;

import kotlin.NoWhenBranchMatchedException;
import qrc.transaction.QrcPaymentFlow.QrcFlowState;
import qrc.transaction.QrcPaymentService.QrcServiceState;

public final class CardStateMapper {
    public static final QrcFlowState toFlowState(QrcServiceState serviceState) {
        QrcFlowState flowState;
        if (serviceState instanceof QrcServiceState.InitialServiceState) {
            flowState = QrcFlowState.InitialFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.FetchingUrlState) {
            flowState = QrcFlowState.StartingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.HasSocketState.ConnectingState) {
            flowState = QrcFlowState.StartingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.HasSocketState.SubscribingState) {
            flowState = QrcFlowState.StartingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.HasSocketState.SubscribedState) {
            // The payload is read from the subscribed state's session reference, and a new flow
            // state object is built on each call.
            flowState = new QrcFlowState.QrCodePayloadFlowState(((QrcServiceState.HasSocketState.SubscribedState) serviceState).getSessionReference().getQrcPayload());
        } else if (serviceState instanceof QrcServiceState.HasSocketState.ScannedServiceState) {
            flowState = QrcFlowState.ScannedFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.HasSocketState.ProcessedState) {
            flowState = QrcFlowState.AuthorizingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.FetchingResultState) {
            flowState = QrcFlowState.AuthorizingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.CompletedServiceState) {
            flowState = new QrcFlowState.CompletedFlowState(((QrcServiceState.CompletedServiceState) serviceState).getPayment());
        } else {
            // Anything not listed, including null since instanceof is false for null, ends in
            // throwing NoWhenBranchMatchedException.
            if (!(serviceState instanceof QrcServiceState.FailedServiceState)) {
                throw new NoWhenBranchMatchedException();
            }

            // The failure reason is passed through unchanged into the new failed flow state.
            flowState = new QrcFlowState.FailedFlowState(((QrcServiceState.FailedServiceState) serviceState).getReason());
        }

        return flowState;
    }
}
