/*
 * A ContrastOption singleton with no state; the private constructor keeps INSTANCE the only
 * instance.
 */
package card.reader;

public final class EmptyDisplay implements ContrastOption {
    public static final EmptyDisplay INSTANCE = new EmptyDisplay();

    private EmptyDisplay() {
    }
}
