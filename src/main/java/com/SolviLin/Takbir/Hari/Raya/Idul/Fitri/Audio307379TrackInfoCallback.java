package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * An implementation of TrackInfoCallback that updates the track info on the UI via
 * the Audio307379.updateTrackViews method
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
        activity.removeDialog(3);
        
        // Clears the previous values before the fields below are set, so nothing from an earlier
        // track remains.
        Audio307379.resetTrackInfo(activity);
        
        // Update the UI
        activity.trackTitle = item.title;
        // Without trackInfo, genre, style and year become empty strings rather than null.
        if (trackInfo != null)
        {
            activity.trackGenre = trackInfo.artist;
            activity.trackStyle = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else
        {
            activity.trackGenre = "";
            activity.trackStyle = "";
            activity.trackYear = "";
        }
        activity.trackDetails = "";
        activity.trackDescription = item.description;
        Audio307379.updateTrackViews(activity);
        
        activity.trackInfoShown = true;
        
        // Here the player state is cleared after the views are updated; Audio307379UpdateRunnable
        // does it before.
        Audio307379.clearPlayerState(activity);
        
        // Display the track info dialog
        activity.showDialog(2);
    }
}
