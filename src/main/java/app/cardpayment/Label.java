/*
 * Immutable wrapper around a single label string, set once in the constructor.
 */
package app.cardpayment;

public final class Label {

    private final String label;

    public Label(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

}
