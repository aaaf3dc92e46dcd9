/*
 * Fills the Audio40018 activity's track-info fields from the AudioItem alone and shows them, as a
 * fallback when fetching track info fails.
 */
package com.cyritix.besthdcarsounds;

final class TrackInfoFailedRunnable implements Runnable
{
    TrackInfoFailedRunnable(Audio40018 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        // Dialog 3 is removed, then the fields are reset and refilled before prepareTrackInfo,
        // updateTrackInfoView and showDialog(2) read them; artist, album, year and shoutcast are
        // left empty.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoView();
        this.activity.showDialog(2);
    }

    final Audio40018 activity;
    final AudioItem item;
}
