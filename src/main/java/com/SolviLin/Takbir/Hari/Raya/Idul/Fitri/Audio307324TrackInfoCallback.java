package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307324$17
	implements TrackInfoCallback
{
    Audio307324$17(Audio307324 audio307324, AudioItem audioitem)
    {
        activity = audio307324;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The title and description always come from the track. A null trackinfo leaves artist,
        // album and year blank, and the Shoutcast field is always cleared.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = track.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }

    final Audio307324 activity;
    final AudioItem track;
}
