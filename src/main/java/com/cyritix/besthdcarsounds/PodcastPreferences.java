package com.cyritix.besthdcarsounds;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings, read from the default shared preferences. */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The chosen PlayerType, STREAM when none was chosen. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so renaming a constant breaks existing settings.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
