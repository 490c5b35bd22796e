package com.torlatro.sdk.feature.cardreader.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts a value in sp to pixels, using the system resources when the context or its resources are null.
 */
public final class DimensionConverterKt {
    public static final float spToPx(Number number, Context ctx) {
        final Resources resources = ctx != null ? ctx.getResources() : null;
        final DisplayMetrics dm = resources != null ? resources.getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
        final int unit = TypedValue.COMPLEX_UNIT_SP;
        final float value = number.floatValue();
        // Example: 16 sp at density 2 with font scale 1 gives 32 px; a larger font scale gives
        // more.
        return TypedValue.applyDimension(unit, value, dm);
    }
}
