package com.cyritix.besthdcarsounds;

/**
 * Fills the track-info fields from the lookup result and shows the info dialog. A null result
 * leaves the artist, album and year blank.
 */
final class TrackInfoReadyCallback implements ResultCallback
{
    TrackInfoReadyCallback(Audio40018 audio40018, AudioItem item)
    {
        this.this$0 = audio40018;
        this.val$item = item;
    }

    @Override
    public void onInfoReady(ResultInfo resultInfo)
    {
        // The pending dialog is removed before the info dialog opens, so both are never shown
        // together.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (resultInfo != null)
        {
            this.this$0.trackInfoArtist = resultInfo.artist;
            this.this$0.trackInfoAlbum = resultInfo.album;
            this.this$0.trackInfoYear = resultInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // All the fields must be set before this call and the view update, otherwise older values
        // would be shown.
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoView();
        this.this$0.showDialog(2);
    }

    final Audio40018 this$0;
    final AudioItem val$item;
}
