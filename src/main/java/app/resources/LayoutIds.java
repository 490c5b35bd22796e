/*
 * Layout ids for the kit's dialogs, select controls, text fields and loader and message
 * components. One is a literal integer; the rest are read from generated R classes, so each
 * follows whatever value R assigns at build time.
 */
package app.resources;

/** Layouts of the UI component kit. */
public final class LayoutIds {
  public static final int layoutOne = 2130969490;
    public static final int selectItem = R.layout.kit_select_item;
    public static final int selectDialog = R.layout.kit_select_dialog;
    public static final int compactLayout = R.layout.kit_compact_layout;
    public static final int defaultLayout = R.layout.kit_default_layout;
    public static final int dialogRoot = R.layout.kit_dialog_root;
    public static final int ottoLoaderComponent = R.layout.kit_otto_loader_component;
    public static final int ottoMessageComponent = R.layout.kit_otto_message_component;
    public static final int selectControlLayout = R.layout.kit_select_control_layout;
    public static final int textFieldFilled = R.layout.kit_text_field_filled;
    public static final int textFieldOutlined = R.layout.kit_text_field_outlined;
    public static final int contentLayout = R.layout.modal_dialog_content;
    /**
     * These two come from the qrc package's R class rather than the unqualified R used above, so
     * they resolve to that module's layout ids.
     */
    public static final int actionList = qrc.R.layout.qrc_action_list;
    public static final int loading = qrc.R.layout.qrc_loading_titled;
}
