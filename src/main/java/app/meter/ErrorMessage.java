/*
 * Message of type ERROR that carries one labeled value.
 */
package app.meter;

public class ErrorMessage extends MeterMessage {
    private LabeledValue error;

    public ErrorMessage(LabeledValue error) {
        super(MessageType.ERROR);
        this.error = error;
    }
}
