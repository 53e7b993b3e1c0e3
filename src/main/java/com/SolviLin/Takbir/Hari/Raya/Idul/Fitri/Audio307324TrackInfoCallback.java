/*
 * Receives the TrackInfo for one AudioItem and fills Audio307324's track-info fields from it and
 * from the track. It then replaces the progress dialog with the track-info dialog.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307324TrackInfoCallback
	implements TrackInfoCallback
{
    Audio307324TrackInfoCallback(Audio307324 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The title and description always come from the track. A null TrackInfo leaves artist,
        // album and year blank, and the Shoutcast field is always cleared.
        activity.removeDialog(Audio307324.TRACK_INFO_PROGRESS_DIALOG);
        // The fetch is over, so the activity no longer holds the task.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = track.title;
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        // The dialog opens at its top, not at an earlier track's scroll offset.
        activity.trackInfoScrollY = 0;
        // The flag is set before the track-info dialog is shown.
        activity.showingTrackInfo = true;
        // No item is left waiting once the dialog has its data.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio307324.TRACK_INFO_DIALOG);
    }

    final Audio307324 activity;
    final AudioItem track;
}
