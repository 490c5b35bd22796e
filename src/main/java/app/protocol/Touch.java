package app.protocol;

/** Keys of the meter reported by its TOUCH event. */
public enum Touch implements Keyed {
    HIRE, FREE, STOP, PRINT
}
