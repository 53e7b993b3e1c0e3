package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307324$18
	implements Runnable
{

    Audio307324$18(Audio307324 audio307324, AudioItem audioitem)
    {
        activity = audio307324;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the track dialog with only the title and description; every other field is
        // cleared.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio307324 activity;
    final AudioItem track;
}
