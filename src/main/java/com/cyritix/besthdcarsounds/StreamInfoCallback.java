/*
 * Forwards stream-info results for one AudioItem to the Audio40018 activity: track info goes to
 * showTrackInfo, and a bad-page or connection failure stores the failed URL in lastFailedUrl.
 */
package com.cyritix.besthdcarsounds;

final class StreamInfoCallback implements StreamInfoTask.TrackCallback
{
    StreamInfoCallback(Audio40018 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public void onSourceFailed(String failedUrl, int reason)
    {
        // Any other failure reason is ignored.
        if ((reason == StreamInfoTask.ERROR_BAD_PAGE) || (reason == StreamInfoTask.ERROR_CONNECTION))
        {
            this.activity.lastFailedUrl = failedUrl;
        }
    }

    final Audio40018 activity;
    final AudioItem item;
}
