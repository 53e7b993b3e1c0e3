package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * An implementation of TrackInfoCallback that fills the activity's track info fields and shows
 * them in the track info dialog
 */
final class Audio307379TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio307379 activity;
    final AudioItem item;
    
    Audio307379TrackInfoCallback(Audio307379 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Close the downloading dialog
        activity.removeDialog(Audio307379.PROGRESS_DIALOG);
        
        // The fetch has ended.
        Audio307379.clearTrackInfoTask(activity);
        
        // Update the UI
        activity.trackTitle = item.title;
        // Without trackInfo, artist, album and year become empty strings rather than null.
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackDetails = "";
        activity.trackDescription = item.description;
        Audio307379.resetTrackInfoScroll(activity);
        
        activity.trackInfoShown = true;
        
        // Here the pending item is cleared after the fields are set; Audio307379UpdateRunnable
        // does it before.
        Audio307379.clearPendingTrackInfoItem(activity);
        
        // Display the track info dialog
        activity.showDialog(Audio307379.TRACK_INFO_DIALOG);
    }
}
