package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307356$16 implements MetadataTask.DownloadCallback {

    final Audio307356 this$0;
    final AudioItem val$a;

    Audio307356$16(Audio307356 audio, AudioItem audioitem) {
       this$0 = audio;
       val$a= audioitem;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo shoutcastinfo) {
       // Passes the metadata for the item captured when this callback was created to the outer
       // activity.
       this$0.showTrackInfo(val$a, shoutcastinfo);
    }

    @Override
    public final void onDownloadError(String s, int i) {
       // Only these status codes store the message
       switch (i) {
          case -3:
          case -1:
             this$0.lastHtml = s;
             break;
          default:
             break;
       }
    }
}
