package qrc.transaction;

import app.observable.Observer;
import qrc.transaction.QrcService.QrcServiceState;
import vo.e0_2;
import vo.u_2;

public final class CardStateHolder implements  Observer {

    public final u_2<QrcServiceState> state;

    public CardStateHolder() {
        this.state = e0_2.a(QrcServiceState.InitialServiceState.INSTANCE);
    }


    @Override
    public void accept(Object value) {
        // Values that are not QrcServiceState throw ClassCastException; null passes the cast
        // unchanged.
        this.state.setValue((QrcServiceState) value);
    }

}
