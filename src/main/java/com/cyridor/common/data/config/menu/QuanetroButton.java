package com.cyridor.common.data.config.menu;

/**
 * A meter button of the driver app's menus.
 */
public class QuanetroButton extends MenuButton {
    public enum QuanetroControl { start, stop, pause, wait, clear }

    /** The control this button drives; a disabled one is left off the meter's row. */
    public QuanetroControl id;
    public boolean enabled = true;
}
