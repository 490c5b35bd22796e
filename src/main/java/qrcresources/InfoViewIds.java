package qrcresources;

import qrc.R;

/** Views of the QR activation bottom sheet and its header. */
public final class InfoViewIds {
    public static final int title = R.id.qrc_activation_header_title;
    public static final int description = R.id.qrc_activation_header_description;
    public static final int actionButton = R.id.qrc_activation_header_action;
    public static final int progressBar = R.id.qrc_activation_header_progress;
    public static final int switchComponent = R.id.qrc_activation_header_switch;
    public static final int contentContainer = R.id.qrc_activation_sheet_container;
    public static final int bottomSheetShadow = R.id.qrc_activation_sheet_shadow;
    public static final int bottomSheetDivider = R.id.qrc_activation_sheet_divider;
    public static final int bottomSheetDividerShadow = R.id.qrc_activation_sheet_divider_shadow;
    public static final int bottomSheetDragIndicator = R.id.qrc_activation_sheet_drag_indicator;
    public static final int bottomSheetHandle = R.id.qrc_activation_sheet_handle;
    public static final int toggleButton = R.id.qrc_activation_sheet_toggle;
    public static final int scrollView = R.id.qrc_activation_sheet_scroll;
}
