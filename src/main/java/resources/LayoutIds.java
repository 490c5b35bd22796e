package resources;

/** The Venmo activation screen's layout. */
public final class LayoutIds {
    public static final int activation = qrc.R.layout.qrc_activation_screen;
}
