/*
 * Fills the Audio40018 activity's track-info fields from a ResultInfo and the AudioItem, then
 * shows them in the same order of steps as TrackInfoFailedRunnable.
 */
package com.cyritix.besthdcarsounds;

final class TrackInfoReadyCallback implements ResultCallback
{
    TrackInfoReadyCallback(Audio40018 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoReady(ResultInfo resultInfo)
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, so the display matches the failure
        // fallback; the title and description always come from the item.
        if (resultInfo != null)
        {
            this.activity.trackInfoArtist = resultInfo.artist;
            this.activity.trackInfoAlbum = resultInfo.album;
            this.activity.trackInfoYear = resultInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields must all be set before prepareTrackInfo and updateTrackInfoView read them,
        // and showDialog(2) comes last, once the view is up to date.
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoView();
        this.activity.showDialog(2);
    }

    final Audio40018 activity;
    final AudioItem item;
}
