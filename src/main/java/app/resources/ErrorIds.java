package app.resources;

/** Error texts of the UI component kit. */
public final class ErrorIds {
    public static final int requiredField = R.string.kit_required_field;
}
