/*
 * Runs on Audio307324 when no tags could be read. It closes the progress dialog, forgets the task
 * and the pending item, and opens the track-info dialog with only the item's own text.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307324UpdateRunnable
	implements Runnable
{

    Audio307324UpdateRunnable(Audio307324 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run()
    {
        // Shows the track dialog with only the title and description; every other field is
        // cleared.
        activity.removeDialog(Audio307324.TRACK_INFO_PROGRESS_DIALOG);
        // The task and the pending item are dropped before the fields are set, so nothing waits
        // for this track any more.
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
        activity.showDialog(Audio307324.TRACK_INFO_DIALOG);
    }

    final Audio307324 activity;
    final AudioItem track;
}
