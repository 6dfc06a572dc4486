package com.ralnodor.levelmaker1.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Utility class to determine what size the game view should be, given desired aspect ratio and display res.
 */
public class DisplayUtils {
    /**
     * Determines what width the game view should have to fill as much of the display as possible,
     * while keeping the given height-to-width ratio. If the display is relatively wider than the ratio,
     * the width is derived from the display height; otherwise the full display width is used.
     * @param activity Activity, which context will be used.
     * @param aspectRatio Aspect ratio (height / width) of GameView.
     * @return Desired width of GameView.
     */
    public static int getGameViewWidth(Activity activity, float aspectRatio) {
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Float division keeps the fractional ratio; integer division would truncate 1920 / 1080
        // to 1.
        final float actualRatio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
        if (actualRatio <= aspectRatio) {
            // For example, a 1080x1920 display gives 1.78; with aspectRatio 2.0 the width is 1920
            // / 2.0 = 960.
            return (int) (displayMetrics.heightPixels / aspectRatio);
        }

        return displayMetrics.widthPixels;
    }
}
