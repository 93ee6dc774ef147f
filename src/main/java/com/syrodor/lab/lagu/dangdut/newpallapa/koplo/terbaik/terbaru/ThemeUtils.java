package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme and from the toolbar theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, or 0 when it sets none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so a colour given as a resource still resolves. Values
        // that are not colours, such as drawables, give 0.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT)
                && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return 0;
    }

    /** The resource (a style, for toolbar_theme) the theme gives the attribute, or 0 when it sets none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false keeps the reference itself, so data is the resource id rather than what it
        // points to.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && (value.type == TypedValue.TYPE_REFERENCE)) {
            return value.data;
        }
        return 0;
    }

    /** The context themed with the given style. */
    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context: the colour of active controls. */
    public static int getActiveColor(Context themed) {
        return getTextColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the active colour when it has none. */
    public static int getInactiveColor(Context themed, int activeColor) {
        int color = getTextColor(themed, android.R.attr.textColorSecondary);
        // A real colour of 0 (fully transparent black) also counts as missing and falls back to
        // the active colour.
        return (color != 0) ? color : activeColor;
    }

    private static int getTextColor(Context themed, int attr) {
        // The array is pooled, so it is recycled in the finally block even when getColor throws.
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            // The default 0 is returned when the theme leaves the attribute unset.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
