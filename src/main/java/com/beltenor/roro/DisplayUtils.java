package com.beltenor.roro;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width, in pixels, that a grid's given column count is meant for: the display's short
     * side.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
