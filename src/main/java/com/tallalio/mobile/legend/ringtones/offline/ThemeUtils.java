/*
 * Turns theme attributes into resource ids and colours. resolveThemeAttr finds the style an
 * attribute names, and resolveThemeStyle passes it through. getTextColor and getSecondaryColor
 * then read colours from that style through styleColor. resolveColor instead reads a colour from
 * the caller's own theme.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the playlist controls' tints from the toolbar theme (the app theme's toolbar_theme).
 */
public final class ThemeUtils {
    // The tint the controls keep when the theme gives none.
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource a theme attribute names, e.g. the toolbar theme; 0 if the theme lacks it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed; a value still typed as a reference carries its id in data, any
        // other keeps its source in resourceId.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /** The style the tints are read from: the toolbar theme itself. */
    public static int resolveThemeStyle(Context context, int themeRes) {
        return themeRes;
    }

    /** The style's primary text colour. */
    public static int getTextColor(int style) {
        return styleColor(style, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The style's secondary text colour, or the primary when the style sets none. */
    public static int getSecondaryColor(int style, int primaryColor) {
        return styleColor(style, android.R.attr.textColorSecondary, primaryColor);
    }

    /** The colour a theme attribute names, e.g. colorPrimary; 0 if the theme lacks it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        // Each TypedArray is recycled once its value has been read and is not used afterwards.
        values.recycle();
        return color;
    }

    private static int styleColor(int style, int attr, int defaultColor) {
        // Style colours are read through AndromoApplication.getContext(), so no caller context is
        // needed; a style without the attribute yields defaultColor.
        TypedArray values = AndromoApplication.getContext().obtainStyledAttributes(style, new int[] {attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
