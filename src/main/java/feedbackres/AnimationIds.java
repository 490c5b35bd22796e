package feedbackres;

import qrc.R;

/** Resources of the SDK's info and completion screens. */
public final class AnimationIds {
    public static final int completionCheck = R.drawable.qrc_completion_check;
}
