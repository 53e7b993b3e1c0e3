package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307362$18 implements Runnable {
    final Audio307362 this$0;
    final AudioItem val$trackInfoItem;

    Audio307362$18(Audio307362 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$trackInfoItem = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$trackInfoItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackInfoItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
