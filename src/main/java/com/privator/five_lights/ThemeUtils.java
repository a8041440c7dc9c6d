/*
 * Resolves theme attributes to style ids and colours. A caller finds a style with resolveThemeRes
 * and wraps its context with wrapContext. It then reads the primary and secondary tints from that
 * wrapped context.
 */
package com.privator.five_lights;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes, for tinting the playback controls like the toolbar.
 */
public final class ThemeUtils {
    /** The tint used when the theme gives no text colour: white at alpha 0xDF. */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /**
     * @param attr a theme attribute that refers to a style, e.g. R.attr.toolbar_theme
     * @return the style's resource id, or 0 when the theme does not set the attribute
     */
    public static int resolveThemeRes(Context c, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed to the final resource.
        if (!c.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /**
     * @return a context that carries the given theme on top of c's
     */
    public static Context wrapContext(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    /**
     * @param themed a context carrying the toolbar theme
     * @return the theme's android:textColorPrimary (the toolbar title colour), or 0xDFFFFFFF
     */
    public static int getPrimaryTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Each TypedArray is recycled in a finally block, so it goes back on every path, including
        // the early return in getSecondaryColor.
        try {
            return a.getColor(0, DEFAULT_TEXT_COLOR);
        } finally {
            a.recycle();
        }
    }

    /**
     * The dimmer tint for controls that are off: the colour of primary with the alpha of the
     * theme's android:textColorSecondary. For example primary 0xFFFFFFFF and a secondary text
     * colour 0xB3FFFFFF give 0xB3FFFFFF.
     *
     * @param themed a context carrying the toolbar theme
     * @return the dimmer tint, or primary when the theme has no secondary text colour
     */
    public static int getSecondaryColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            // Checked first because getColor alone cannot tell an unset attribute from one set to
            // the fallback value.
            if (!a.hasValue(0))
                return primary;
            int alpha = Color.alpha(a.getColor(0, primary));
            // Keeps the RGB of primary and takes the alpha from the secondary colour. For example,
            // primary 0xFF212121 with secondary 0x8A000000 gives 0x8A212121. The shift can make
            // the int negative, which colour ints allow.
            return (alpha << 24) | (primary & 0x00FFFFFF);
        } finally {
            a.recycle();
        }
    }

    /**
     * @param attr a theme colour attribute, e.g. R.attr.colorPrimary
     * @return its colour, or 0 when the theme does not set it
     */
    public static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        try {
            // An attribute set to fully transparent black, 0, reads the same as an unset one.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
