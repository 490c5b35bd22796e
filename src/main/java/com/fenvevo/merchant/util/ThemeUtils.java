package com.fenvevo.merchant.util;

import android.content.Context;
import android.util.TypedValue;

/** Reads colours from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getColorFromThemeAttribute(int attr, Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }
}
