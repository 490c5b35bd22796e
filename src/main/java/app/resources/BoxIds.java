package app.resources;

/** Text field styles of the UI component kit. */
public final class BoxIds {
    public static final int defaultStyle = R.style.kit_TextField;
    public static final int normalLabel = R.style.kit_TextField_Label;
    public static final int normalCaption = R.style.kit_TextField_Caption;
    public static final int successLabel = R.style.kit_TextField_Label_Success;
    public static final int successCaption = R.style.kit_TextField_Caption_Success;
}
