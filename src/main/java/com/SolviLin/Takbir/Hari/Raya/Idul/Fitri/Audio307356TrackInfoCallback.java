package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307356$17 implements TrackInfoCallback {

    final Audio307356 this$0;
    final AudioItem val$a;

    Audio307356$17(Audio307356 audio, AudioItem audioitem) {
       this$0 = audio;
       val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
       // Dialog 3 is removed before dialog 2 is shown.
       this$0.removeDialog(3);
       this$0.trackInfoTask = null;
       this$0.trackInfoTitle = val$a.title;
       // A null result still opens the dialog. The track fields are set to empty strings, so only
       // the item's title and description are filled in.
       if (trackinfo != null) 
       {
          this$0.trackInfoArtist = trackinfo.artist;
          this$0.trackInfoYear = trackinfo.year;
          this$0.trackInfoAlbum = trackinfo.album;
       } else
       {
          this$0.trackInfoArtist = "";
          this$0.trackInfoYear = "";
          this$0.trackInfoAlbum = "";
       }
       this$0.trackInfoShoutcast = "";
       this$0.trackInfoDescription = val$a.description;
       this$0.trackInfoScrollY = 0;
       // All dialog fields are set before showDialog(2), so the dialog shows this item's values.
       this$0.showingTrackInfo = true;
       this$0.trackInfoItem = null;
       this$0.showDialog(2);
    }
}
