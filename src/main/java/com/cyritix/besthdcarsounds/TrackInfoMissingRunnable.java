/*
 * Removes dialog 3 on the Audio40018 activity and shows a long toast saying the track info could
 * not be got.
 */
package com.cyritix.besthdcarsounds;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable
{
    TrackInfoMissingRunnable(Audio40018 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio40018 activity;
}
