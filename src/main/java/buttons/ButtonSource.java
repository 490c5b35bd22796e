package buttons;

import labels.LabelFormatter;

/** Labels of the meter's buttons: the label map's text for its keys, the formatter's for others. */
public class ButtonSource extends LabelFormatter {
    private final LabelMap<?> labels;
    private final LabelFormatter fallback;

    public ButtonSource(LabelMap<?> labels, LabelFormatter fallback) {
        super(null);
        this.labels = labels;
        this.fallback = fallback;
    }

    @Override
    public String format(Object key) {
        String label = labels.getLabel(key);
        return label != null ? label : fallback.format(key);
    }
}
