package feedbackres;

import qrc.R;

/** Resources of the SDK's info and completion screens. */
public final class InfoLayoutIds {
    public static final int infoView = R.layout.qrc_info;
    public static final int completionPage = R.layout.qrc_completion;
}
