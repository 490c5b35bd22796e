package info;

import qrc.R;

/** Views of the QR payment result and loading screens. */
public final class InfoViewIds {
    public static final int titleText = R.id.qrc_result_title;
    public static final int subtitleText = R.id.qrc_result_subtitle;
    public static final int dismissButton = R.id.qrc_result_dismiss;
    public static final int loadingImage = R.id.qrc_loading_image;
}
