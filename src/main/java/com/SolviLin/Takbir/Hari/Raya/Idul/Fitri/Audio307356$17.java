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
       Audio307356.access$5100(this$0);
       this$0.dialogName = val$a.name;
       // A null result still opens the dialog. The track fields are set to empty strings, so only
       // the item's name and link are filled in.
       if (trackinfo != null) 
       {
          this$0.dialogArtist = trackinfo.artist;
          this$0.dialogTitle = trackinfo.title;
          this$0.dialogAlbum = trackinfo.album;
       } else
       {
          this$0.dialogArtist = "";
          this$0.dialogTitle = "";
          this$0.dialogAlbum = "";
       }
       this$0.dialogExtra = "";
       this$0.dialogLink = val$a.link;
       Audio307356.access$4900(this$0);
       // All dialog fields are set before showDialog(2), so the dialog shows this item's values.
       this$0.showingTrackInfo = true;
       Audio307356.access$5300(this$0);
       this$0.showDialog(2);
    }
}
