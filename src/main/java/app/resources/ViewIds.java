package app.resources;

/** View ids of the UI component kit. */
public final class ViewIds {
    public static final int selectControlBackground = R.id.kit_selectControlBackground;
    public static final int selectControlHintText = R.id.kit_selectControlHintText;
    public static final int selectControlIndicator = R.id.kit_selectControlIndicator;
    public static final int selectControlLabel = R.id.kit_selectControlLabel;
}
