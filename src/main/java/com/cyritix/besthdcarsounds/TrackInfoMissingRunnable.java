package com.cyritix.besthdcarsounds;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable
{
    TrackInfoMissingRunnable(Audio40018 audio40018)
    {
        this.this$0 = audio40018;
    }

    @Override
    public void run()
    {
        this.this$0.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio40018 this$0;
}
