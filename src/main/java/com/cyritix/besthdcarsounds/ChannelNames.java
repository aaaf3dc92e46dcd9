package com.cyritix.besthdcarsounds;

import android.content.Context;
import android.content.res.TypedArray;

/** The app's one channel: its display name and its theme colour. */
public class ChannelNames {
    /** The app's name; there is one channel, so the theme colour does not change it. */
    public static String getName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    /** The theme's colorPrimary, or -1 when the theme has none. */
    public static int getThemeColor(Context context) {
        // The attribute array holds one entry, so index 0 below is colorPrimary.
        TypedArray colors = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = colors.getColor(0, -1);
        // Recycled only after the colour has been read into color.
        colors.recycle();
        return color;
    }
}
