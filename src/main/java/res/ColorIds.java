package res;

/** Colours of the QR codes the SDK draws. */
public final class ColorIds {
    public static final int colorCode = qrc.R.color.qrc_code;
    public static final int colorBackground = qrc.R.color.qrc_code_background;
}
