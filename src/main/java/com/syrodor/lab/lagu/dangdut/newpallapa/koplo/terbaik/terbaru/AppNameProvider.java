package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.content.Context;

/** The application's name, for texts such as "Listening to ...". */
public final class AppNameProvider {
    /**
     * Only static helpers; no instances.
     */
    private AppNameProvider() {
    }

    /** The string resource of the application's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The application's label, or the fallback string when the label is empty. */
    public static String getName(Context context, int fallbackResId) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // A fallbackResId of 0 or less means no fallback, so an empty label comes back as "".
        if ((label.length() == 0) && (fallbackResId > 0)) {
            return context.getString(fallbackResId);
        }
        return label.toString();
    }
}
