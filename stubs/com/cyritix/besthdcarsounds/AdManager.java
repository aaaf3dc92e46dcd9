package com.cyritix.besthdcarsounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ads are loaded, so the ad layout stays
 * empty.
 */
public class AdManager {
    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
