/*
 * Picks black or white by weighted brightness. Mid grey 128,128,128 gives 128000/1000 = 128, which
 * is black. Pure red gives 76245/1000 = 76, which is white.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * White for text or icons on a dark colour, black on a light one (YIQ brightness).
     */
    public static int getContrastColor(final int color) {
        final int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
