package com.cyritix.besthdcarsounds;

/**
 * Fallback that shows only the item's own title and description, with no lookup data.
 */
final class TrackInfoFailedRunnable implements Runnable
{
    TrackInfoFailedRunnable(Audio40018 audio40018, AudioItem item)
    {
        this.this$0 = audio40018;
        this.val$item = item;
    }

    @Override
    public void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoView();
        this.this$0.showDialog(2);
    }

    final Audio40018 this$0;
    final AudioItem val$item;
}
