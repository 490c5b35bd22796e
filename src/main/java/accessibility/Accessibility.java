/*
 * Reports whether the device's configured font scale is above 1.0, that is, larger than the
 * default text size.
 */
package accessibility;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public final class Accessibility {
   public static final boolean isLargeFontScale(@NotNull Context context) {
      float fontScale = context.getResources().getConfiguration().fontScale;
      return fontScale > 1.0F;
   }
}
