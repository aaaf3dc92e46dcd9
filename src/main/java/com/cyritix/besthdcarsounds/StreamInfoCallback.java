package com.cyritix.besthdcarsounds;

/**
 * Track-info callback that keeps the item that was asked about, so the result is shown against
 * that item.
 */
final class StreamInfoCallback implements StreamInfoTask.TrackCallback
{
    StreamInfoCallback(Audio40018 audio40018, AudioItem item)
    {
        this.this$0 = audio40018;
        this.val$item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public void onSourceFailed(String failedUrl, int reason)
    {
        // Only these two reason codes record the URL. Other failures leave the last failed URL
        // unchanged.
        if ((reason == -3) || (reason == -1))
        {
            this.this$0.lastFailedUrl = failedUrl;
        }
    }

    final Audio40018 this$0;
    final AudioItem val$item;
}
