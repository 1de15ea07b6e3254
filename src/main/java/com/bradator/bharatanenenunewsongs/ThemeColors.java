package com.bradator.bharatanenenunewsongs;

import android.content.Context;

/** The app's title, as the share text names it when there is no track to name. */
public final class ThemeColors {
    private ThemeColors() {
    }

    /**
     * The string resource of the app's title (its label). The screens keep it in one field and
     * hand it back to getAppTitle; -1 there means not read yet.
     */
    static int getDefaultTint(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's title: the string resource, or the label the package manager gives without one. */
    static String getAppTitle(Context context, int titleRes) {
        return titleRes > 0 ? context.getString(titleRes) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
