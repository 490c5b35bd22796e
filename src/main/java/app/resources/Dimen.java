package app.resources;

/** Dimensions of the UI component kit. */
public final class Dimen {
    public static final int loadingStroke = R.dimen.loadingStroke;
    public static final int defaultPadding = R.dimen.kit_defaultPadding;
    public static final int dotDiameter = R.dimen.kit_dotDiameter;
    public static final int dotSpacing = R.dimen.kit_dotSpacing;
    public static final int errorTopPadding = R.dimen.kit_errorTopPadding;
    public static final int selectedDotDiameter = R.dimen.kit_selectedDotDiameter;
    public static final int spinner_size_large = R.dimen.kit_spinner_size_large;
    public static final int spinner_size_medium = R.dimen.kit_spinner_size_medium;
    public static final int spinner_size_small = R.dimen.kit_spinner_size_small;
    public static final int switchHeight = R.dimen.kit_switchHeight;
    public static final int switchWidth = R.dimen.kit_switchWidth;
    public static final int textTopPadding = R.dimen.kit_textTopPadding;
    public static final int compactLineHeight = R.dimen.kit_compactLineHeight;
    public static final int compactMinHeight = R.dimen.kit_compactMinHeight;
    public static final int compactTextSize = R.dimen.kit_compactTextSize;
    public static final int defaultLineHeight = R.dimen.kit_defaultLineHeight;
    public static final int defaultMinHeight = R.dimen.kit_defaultMinHeight;
    public static final int defaultTextSize = R.dimen.kit_defaultTextSize;
    public static final int smallLineHeight = R.dimen.kit_smallLineHeight;
    public static final int smallMinHeight = R.dimen.kit_smallMinHeight;
    public static final int smallTextSize = R.dimen.kit_smallTextSize;
    public static final int strokeWidth = R.dimen.kit_strokeWidth;
    public static final int contentWidth = R.dimen.modal_contentWidth;
    public static final int contentHeight = R.dimen.modal_contentHeight;
    public static final int dividerHeight = qrc.R.dimen.qrc_divider_height;
    public static final int progressSize = qrc.R.dimen.qrc_spinner_radius;
}
