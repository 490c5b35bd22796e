/*
 * Stateless starting state of the payment flow, shared as one instance.
 */
package app.payment3;

public final class InitialState implements CardReaderPayment.PaymentEventState.InitialEvent {
    public static final InitialState INSTANCE = new InitialState();

    /**
     * Private, so INSTANCE stays the only object.
     */
    private InitialState() {

    }

    @Override
    public String toString() {
        return "Initial";
    }
}
