package com.RalriVia;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {
    static boolean isTablet(Context context) {
        // 600dp smallest width is the usual Android tablet line; rotation does not change the
        // result.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Width in pixels of the screen held upright (its shorter side), so that a wider view, as on a
     * tablet in landscape, fits more columns of that thumbnail width.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. 1080 x 1920 gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
