/*
 * Routes one MetadataTask's result for a track back to Audio307324: a finished download passes the
 * ShoutcastInfo to showTrackInfo together with that track, and an error can at most record the
 * stream's url in lastBadHtml.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307324DownloadCallback
	implements MetadataTask.DownloadCallback
{
    Audio307324DownloadCallback(Audio307324 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo info)
    {
        // Hands the downloaded info to the activity together with the track this callback was
        // created for.
        activity.showTrackInfo(track, info);
    }

    @Override
    public final void onDownloadError(String url, int errorCode)
    {
        // Only ERROR_BAD_RESPONSE and ERROR_PARSE keep the stream's url in lastBadHtml;
        // ERROR_NETWORK and any other code are ignored.
        switch(errorCode)
        {
        case MetadataTask.ERROR_NETWORK:
        default:
            break;

        case MetadataTask.ERROR_BAD_RESPONSE:
        case MetadataTask.ERROR_PARSE:
            activity.lastBadHtml = url;
            break;
        }
    }

    /**
     * Both are set once in the constructor, so a callback always answers for one activity and one
     * track.
     */
    final Audio307324 activity;
    final AudioItem track;
}
