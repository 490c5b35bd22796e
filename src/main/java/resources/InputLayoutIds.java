package resources;

/** Select field label style. */
public final class InputLayoutIds {
    public static final int labelStyle = R.style.kit_TextField_Label;
}
