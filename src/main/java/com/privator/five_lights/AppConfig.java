/*
 * Finds the app's display name. It uses the label's string resource when there is one and
 * otherwise the label text loaded through the package manager.
 */
package com.privator.five_lights;

import android.content.Context;

/**
 * The app's name, as the share text uses it when nothing is playing.
 */
public final class AppConfig {
    private AppConfig() {
    }

    /**
     * @return the string resource id of the app's label, or 0 when the label is not a resource
     */
    public static int getAppNameIndex(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /**
     * @param index a value from getAppNameIndex
     * @return the app's name
     */
    public static String getAppName(Context c, int index) {
        if (index != 0)
            return c.getString(index);
        // Reached for index 0, which means the label was given as plain text.
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
