package buttons;

/**
 * A button offered to the meter's button row: its control (the label key) and what a tap does.
 */
public abstract class ButtonControl {
    private final Object control;

    public ButtonControl(Object control) {
        this.control = control;
    }

    public Object getLabelKey() {
        return control;
    }

    public abstract void onClick();
}
