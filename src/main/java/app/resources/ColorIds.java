package app.resources;

public final class ColorIds {
  public static final int colorOne = 0x7f050005;
  public static final int colorTwo = 0x7f050013;
  public static final int colorThree = 0x7f050019;
    public static final int DEFAULT = R.color.kit_notice_default;
    public static final int INFO = R.color.kit_notice_info;
    public static final int SUCCESS = R.color.kit_notice_success;
    public static final int HIGHLIGHT = R.color.kit_notice_highlight;
    public static final int WARNING = R.color.kit_notice_warning;
    public static final int ERROR = R.color.kit_notice_error;
    public static final int isLargeScreen = R.bool.kit_is_large_screen;
}
