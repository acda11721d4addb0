package com.zenlevia.newmusicshaze;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the toolbar theme that the screens colour their player controls with.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme resource an attribute of the context's theme names, or 0.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * The theme's colour for icons and controls, or the given colour when it names none.
     */
    public static int getTintColor(Context context, int color) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorControlNormal, color);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
