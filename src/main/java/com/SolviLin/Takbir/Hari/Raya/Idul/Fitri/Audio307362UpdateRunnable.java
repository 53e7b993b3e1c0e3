/*
 * Opens Audio307362's track-info dialog from only the item's title and description, for when its
 * details cannot be read. The lookup state is cleared and every other field is blanked, so nothing
 * from an earlier track shows.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307362UpdateRunnable implements Runnable {
    final Audio307362 activity;
    final AudioItem item;

    Audio307362UpdateRunnable(Audio307362 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens at its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
