package resources;

/** Select field label style. */
public final class InputLayoutIds {
    public static final int boxBackgroundMode = R.style.kit_TextField_Label;
}
