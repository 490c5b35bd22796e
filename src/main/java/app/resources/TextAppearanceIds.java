package app.resources;

/** Text appearances of the SDK's list screens. */
public final class TextAppearanceIds {
    public static final int textAppearanceBody = qrc.R.style.QrcBodyText;
}
