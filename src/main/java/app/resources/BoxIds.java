package app.resources;

/** Text field styles of the UI component kit. */
public final class BoxIds {
    public static final int defaultStyle = R.style.kit_TextField;
    public static final int normalBox = R.style.kit_TextField_Label;
    public static final int normalStroke = R.style.kit_TextField_Caption;
    public static final int successBox = R.style.kit_TextField_Label_Success;
    public static final int successStroke = R.style.kit_TextField_Caption_Success;
}
