package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307356$18 implements Runnable {

    final Audio307356 this$0;
    final AudioItem val$a;

    Audio307356$18(Audio307356 audio, AudioItem audioitem) {
       this$0 = audio;
       val$a= audioitem;
    }

    @Override
    public final void run() {
       this$0.removeDialog(3);
       this$0.trackInfoTask = null;
       this$0.trackInfoItem = null;
       this$0.trackInfoTitle = val$a.title;
       this$0.trackInfoArtist = "";
       this$0.trackInfoYear = "";
       this$0.trackInfoAlbum = "";
       this$0.trackInfoShoutcast = "";
       this$0.trackInfoDescription = val$a.description;
       this$0.trackInfoScrollY = 0;
       this$0.showingTrackInfo = true;
       this$0.showDialog(2);
    }
}
