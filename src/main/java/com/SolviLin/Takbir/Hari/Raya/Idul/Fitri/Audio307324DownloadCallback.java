package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307324$16
	implements MetadataTask.DownloadCallback
{
    Audio307324$16(Audio307324 audio307324, AudioItem audioitem)
    {
        activity = audio307324;
        track = audioitem;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo shoutcastinfo)
    {
        // Hands the downloaded info to the activity together with the track this callback was
        // created for.
        activity.showTrackInfo(track, shoutcastinfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml; -2 and any other code are
        // ignored.
        switch(i)
        {
        case -2:
        default:
            break;

        case -1:
        case -3: 
            activity.lastBadHtml = s;
            break;
        }
    }

    final Audio307324 activity;
    final AudioItem track;
}
