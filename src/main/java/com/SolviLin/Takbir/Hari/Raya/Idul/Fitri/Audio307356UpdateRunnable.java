/*
 * Shows Audio307356's track-info dialog for an item whose details could not be read. Title and
 * description come from the item, every other field is blanked, and the lookup state is cleared.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307356UpdateRunnable implements Runnable {

    final Audio307356 activity;
    final AudioItem item;

    Audio307356UpdateRunnable(Audio307356 activity, AudioItem item) {
       this.activity = activity;
       this.item = item;
    }

    @Override
    public final void run() {
       activity.removeDialog(Audio307356.PROGRESS_DIALOG_TRACK_INFO);
       activity.trackInfoTask = null;
       activity.trackInfoItem = null;
       activity.trackInfoTitle = item.title;
       activity.trackInfoArtist = "";
       activity.trackInfoYear = "";
       activity.trackInfoAlbum = "";
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       // The scroll is reset so the dialog opens at its top.
       activity.trackInfoScrollY = 0;
       activity.showingTrackInfo = true;
       activity.showDialog(Audio307356.ALERT_DIALOG_TRACK_INFO);
    }
}
