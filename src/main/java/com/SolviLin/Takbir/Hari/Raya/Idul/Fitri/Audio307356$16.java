package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307356$16 implements MetadataTask.MetadataCallback {

    final Audio307356 this$0;
    final AudioItem val$a;

    Audio307356$16(Audio307356 audio, AudioItem audioitem) {
       this$0 = audio;
       val$a= audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastInfo shoutcastinfo) {
       // Passes the metadata for the item captured when this callback was created to the outer
       // activity.
       Audio307356.access$3100(this$0, val$a, shoutcastinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
       // Only these status codes store the message
       switch (i) {
          case -3:
          case -1:
             this$0.statusMessage = s;
             break;
          default:
             break;
       }
    }
}
