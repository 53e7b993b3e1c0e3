/*
 * Takes a TrackInfo for the one AudioItem given at construction and copies it into Audio307356's
 * trackInfo* fields. trackInfoTask and trackInfoItem are cleared because the lookup they track has
 * ended, and then the progress dialog is swapped for the track-info alert.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307356TrackInfoCallback implements TrackInfoCallback {

    final Audio307356 activity;
    final AudioItem item;

    Audio307356TrackInfoCallback(Audio307356 activity, AudioItem item) {
       this.activity = activity;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
       // The progress dialog is removed before the track-info dialog is shown.
       activity.removeDialog(Audio307356.PROGRESS_DIALOG_TRACK_INFO);
       activity.trackInfoTask = null;
       activity.trackInfoTitle = item.title;
       // A null result still opens the dialog. The track fields are set to empty strings, so only
       // the item's title and description are filled in.
       if (info != null) 
       {
          activity.trackInfoArtist = info.artist;
          activity.trackInfoYear = info.year;
          activity.trackInfoAlbum = info.album;
       } else
       {
          activity.trackInfoArtist = "";
          activity.trackInfoYear = "";
          activity.trackInfoAlbum = "";
       }
       // This path carries no Shoutcast data, so any text left from an earlier stream lookup is
       // cleared.
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       // A new track opens at the top of the dialog, not where the previous one was scrolled.
       activity.trackInfoScrollY = 0;
       // All dialog fields are set before the dialog is shown, so it shows this item's values.
       activity.showingTrackInfo = true;
       activity.trackInfoItem = null;
       activity.showDialog(Audio307356.ALERT_DIALOG_TRACK_INFO);
    }
}
