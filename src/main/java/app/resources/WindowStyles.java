package app.resources;

public final class WindowStyles {
    public static final int windowAnimations = R.style.ModalBottomSheetAnimation;
}
