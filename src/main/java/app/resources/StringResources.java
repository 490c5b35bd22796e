package app.resources;

/** Texts of the SDK's loading screen. */
public final class StringResources {
    public static final int loadingTitle = qrc.R.string.qrc_loading_title;
    public static final int loadingSubTitle = qrc.R.string.qrc_loading_subtitle;
}
