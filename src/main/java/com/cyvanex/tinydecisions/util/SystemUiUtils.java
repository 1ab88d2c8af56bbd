/*
 * Turns sticky immersive mode on or off by adding or removing a fixed set of system UI flags on an
 * activity's decor view.
 */
package com.cyvanex.tinydecisions.util;

import android.app.Activity;
import android.view.View;

public class SystemUiUtils {
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * Hides the navigation bar until the user swipes it back, or shows it again.
     */
    public static void enableImmersive(Activity activity, boolean enable) {
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Other flags survive: enabling ORs these bits in, and disabling masks only these bits
        // out.
        decorView.setSystemUiVisibility(enable ? flags | IMMERSIVE_FLAGS : flags & ~IMMERSIVE_FLAGS);
    }
}
