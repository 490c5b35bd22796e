package feedbackres;

import qrc.R;

/** Resources of the SDK's info and completion screens. */
public final class InfoViewIds {
    public static final int toolbar = R.id.qrc_info_toolbar;
    public static final int infoTitle = R.id.qrc_info_title;
    public static final int itemOneContainer = R.id.qrc_info_item_one_container;
    public static final int itemOne = R.id.qrc_info_item_one;
    public static final int itemOneIcon = R.id.qrc_info_item_one_icon;
    public static final int itemTwoContainer = R.id.qrc_info_item_two_container;
    public static final int itemTwo = R.id.qrc_info_item_two;
    public static final int itemTwoIcon = R.id.qrc_info_item_two_icon;
    public static final int itemThreeContainer = R.id.qrc_info_item_three_container;
    public static final int itemThree = R.id.qrc_info_item_three;
    public static final int itemThreeIcon = R.id.qrc_info_item_three_icon;
    public static final int infoDescription = R.id.qrc_info_description;
    public static final int infoFooter = R.id.qrc_info_footer;
    public static final int completedTitle = R.id.qrc_completed_title;
    public static final int completionCheck = R.id.qrc_completion_check;
}
