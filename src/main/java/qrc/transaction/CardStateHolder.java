/*
 * Observer that mirrors each QrcServiceState it receives into a state flow, which starts at the
 * initial service state.
 */
package qrc.transaction;

import app.observable.Observer;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import qrc.transaction.QrcPaymentService.QrcServiceState;

public final class CardStateHolder implements Observer<QrcServiceState> {

    public final MutableStateFlow<QrcServiceState> state;

    public CardStateHolder() {
        this.state = StateFlowKt.MutableStateFlow(QrcServiceState.InitialServiceState.INSTANCE);
    }


    @Override
    public void onEvent(QrcServiceState value) {
        // The flow does not emit again when the new value equals the current one.
        this.state.setValue(value);
    }

}
