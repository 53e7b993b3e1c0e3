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
       Audio307356.access$5100(this$0);
       Audio307356.access$5300(this$0);
       this$0.dialogName = val$a.name;
       this$0.dialogArtist = "";
       this$0.dialogTitle = "";
       this$0.dialogAlbum = "";
       this$0.dialogExtra = "";
       this$0.dialogLink = val$a.link;
       Audio307356.access$4900(this$0);
       this$0.showingTrackInfo = true;
       this$0.showDialog(2);
    }
}
