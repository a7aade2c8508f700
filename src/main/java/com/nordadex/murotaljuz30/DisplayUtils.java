/*
 * Static screen queries read from the context's current resources, so the results follow
 * configuration changes.
 */
package com.nordadex.murotaljuz30;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A large or extra-large screen. */
    static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size constants are ordered, so both LARGE and XLARGE pass.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** In pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
