package com.cyritix.besthdcarsounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether storage and the network allow downloads. The checks take no Context, so the
 * application context is kept here by init, which AndromoActivity calls in onCreate.
 */
public class ConnectivityChecker {
    private static Context appContext;

    public static void init(Context context) {
        // The application context, so holding it statically keeps no activity alive.
        appContext = context.getApplicationContext();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads need both a network connection and storage to write to. */
    public static boolean isDownloadAllowed() {
        return isConnected() && isStorageAvailable();
    }

    public static boolean isConnected() {
        // Throws NullPointerException if init has not run, since appContext is then null.
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return network != null && network.isConnected();
    }
}
