/*
 * Immutable wrapper around a single int index, with no range check.
 */
package app.ui.feedback;

public final class Position {

    private final int index;

    public Position(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
