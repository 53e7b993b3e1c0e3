package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * A runnable that shows the Track Info dialog with only the item's own title
 * and description
 */
final class Audio307379UpdateRunnable implements Runnable
{
    final Audio307379 activity;
    final AudioItem item;
    
    Audio307379UpdateRunnable(Audio307379 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // Close the downloading dialog
        activity.removeDialog(Audio307379.PROGRESS_DIALOG);
        
        Audio307379.clearTrackInfoTask(activity);
        
        // Cleared before the fields are set, unlike in Audio307379TrackInfoCallback.
        Audio307379.clearPendingTrackInfoItem(activity);
        
        // Update the UI
        activity.trackTitle = item.title;
        // No track info exists on this path, so only the item's title and description are shown.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDetails = "";
        activity.trackDescription = item.description;
        Audio307379.resetTrackInfoScroll(activity);
        
        activity.trackInfoShown = true;
        // Display the track info dialog
        activity.showDialog(Audio307379.TRACK_INFO_DIALOG);
    }
}
