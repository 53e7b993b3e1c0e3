/*
 * Receives the TrackInfo for one AudioItem, fills Audio307362's track-info fields, and then
 * replaces dialog 3 with dialog 2. trackInfoTask and pendingTrackInfoItem are cleared because the
 * lookup has finished.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307362TrackInfoCallback implements TrackInfoCallback {
    final Audio307362 activity;
    final AudioItem item;

    Audio307362TrackInfoCallback(Audio307362 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog. Artist, album and year are set to empty strings
        // instead of null or a previous track's values.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blank, as this path carries no Shoutcast data.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Title and description always come from the item. showingTrackInfo is set before the
        // dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
