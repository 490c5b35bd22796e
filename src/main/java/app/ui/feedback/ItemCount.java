/*
 * Immutable wrapper around a single int count; negative values are accepted.
 */
package app.ui.feedback;

public final class ItemCount {

    private final int count;

    public ItemCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
