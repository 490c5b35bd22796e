/*
 * Immutable pair of int bounds; the constructor does not check that start is at most end.
 */
package app.ui.feedback;

public final class Range {

    private final int start;
    private final int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }
}
