package core;

import com.cyridor.dispatch.x.R;

/**
 * Resource holder: each field points at the app's R.
 */
public final class ResIds {
    public static final int requirementsTitle = R.id.requirementsTitle;
    public static final int requirementsDescription = R.id.requirementsDescription;
    public static final int requirementsImage = R.id.requirementsImage;
    public static final int requirementsButton = R.id.requirementsButton;
    public static final int requirementsIcon = R.id.requirementsIcon;
    public static final int toolbar = R.id.toolbar;
    public static final int requirementsLayout = R.id.requirementsLayout;
    public static final int loadingView = R.id.loadingView;
}
