package app.resources;

/** Window animations of the kit's dialogs. */
public final class AnimationIds {
    public static final int dialogEnter = R.style.kit_DialogAnimation_Large;
    public static final int dialogExit = R.style.kit_DialogAnimation_Small;
}
