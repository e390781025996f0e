/*
 * Reads two facts from the Context's resources: whether the configured screen-size bucket is large
 * or bigger, and the display width in pixels. Both are static and keep no state.
 */
package net.evrito.laura.adam;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen that the layout managers need.
 */
public class ScreenUtils {
    public static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size bits of screenLayout, so LARGE and XLARGE both pass the
        // comparison.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
