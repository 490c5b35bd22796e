/*
 * Holds two int resource constants, one literal and one taken from R.integer.
 */
package app.resources;

public final class MiscResourceIds {
   public static final int layoutResId = 2131492867;
    public static final int animationDelay = R.integer.kit_animation_delay;
}
