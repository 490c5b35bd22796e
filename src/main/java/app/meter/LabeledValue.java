/*
 * Mutable pair of a text label and a long value.
 */
package app.meter;

public final class LabeledValue {
    private String label;
    private long value;

    public LabeledValue(String label, long value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Builds a new instance on each call, so changing one empty value never changes another.
     */
    public static 	LabeledValue empty() {
        return new LabeledValue("", 0);
    }

    /**
     * Changes this instance in place and returns it so calls chain; withValue works the same way.
     */
    public LabeledValue withLabel(String label) {
        this.label = label;
        return this;
    }

    public LabeledValue withValue(long amount) {
        this.value = amount;
        return this;
    }
}
