package com.zenlevia.newmusicshaze;

import android.content.Context;

/**
 * The names screens share under when they have nothing more specific: the app's own name.
 */
public final class DisplayNames {
    private DisplayNames() {
    }

    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
