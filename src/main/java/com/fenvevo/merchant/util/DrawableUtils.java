package com.fenvevo.merchant.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/** Drawables tinted with a colour of the theme. */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    public static Drawable getColoredDrawable(Context context, int drawableRes, int colorAttr) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ThemeUtils.getColorFromThemeAttribute(colorAttr, context));
        return drawable;
    }
}
