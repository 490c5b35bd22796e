package app.resources;

public final class LayoutIds {
  public static final int layoutOne = 2130969490;
    public static final int selectItem = R.layout.kit_select_item;
    public static final int selectDialog = R.layout.kit_select_dialog;
}
