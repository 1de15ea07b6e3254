package com.bradator.bharatanenenunewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes: colours, and the themes that attributes point to. */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The colour the attribute holds in the context's theme; 0 when it holds none. */
    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource the attribute points to, such as a theme; 0 when it is not set. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme laid over its own. */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, which its active icons take. */
    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, for inactive icons; the default when it has none. */
    static int getSecondaryColor(Context themed, int defaultColor) {
        int color = getColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : defaultColor;
    }
}
