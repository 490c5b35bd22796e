package qrc.transaction;

import jl.q_2;
import qrc.transaction.QrcFlow.QrcFlowState;
import qrc.transaction.QrcService.QrcServiceState;

public final class CardStateMapper {
    /**
     * Several service states collapse into one UI state: fetching URL, connecting and subscribing
     * all show Starting; processed and fetching result both show Authorizing.
     */
    public static final QrcFlowState toCardStateUi(QrcServiceState serviceState) {
        QrcFlowState flowState;
        if (serviceState instanceof QrcServiceState.InitialServiceState) {
            flowState = QrcFlowState.InitialFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.FetchingUrlState) {
            flowState = QrcFlowState.StartingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.ChannelState.ConnectingState) {
            flowState = QrcFlowState.StartingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.ChannelState.SubscribingState) {
            flowState = QrcFlowState.StartingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.ChannelState.SubscribedState) {
            // Only subscribed, completed and failed states carry data forward: payload, result and
            // reason.
            flowState = new QrcFlowState.QrCodePayloadFlowState(((QrcServiceState.ChannelState.SubscribedState) serviceState).getSubscription().getPayload());
        } else if (serviceState instanceof QrcServiceState.ChannelState.ScannedServiceState) {
            flowState = QrcFlowState.ScannedFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.ChannelState.ProcessedState) {
            flowState = QrcFlowState.AuthorizingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.FetchingResultState) {
            flowState = QrcFlowState.AuthorizingFlowState.INSTANCE;
        } else if (serviceState instanceof QrcServiceState.CompletedServiceState) {
            flowState = new QrcFlowState.CompletedFlowState(((QrcServiceState.CompletedServiceState) serviceState).getResult());
        } else {
            // Anything not listed, including null since instanceof is false for null, ends in
            // throwing q_2.
            if (!(serviceState instanceof QrcServiceState.FailedServiceState)) {
                throw new q_2();
            }

            flowState = new QrcFlowState.FailedFlowState(((QrcServiceState.FailedServiceState) serviceState).getReason());
        }

        return flowState;
    }
}
