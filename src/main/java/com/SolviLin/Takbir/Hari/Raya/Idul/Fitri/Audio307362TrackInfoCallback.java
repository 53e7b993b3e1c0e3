package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307362$17 implements TrackInfoCallback {
    final Audio307362 this$0;
    final AudioItem val$trackInfoItem;

    Audio307362$17(Audio307362 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$trackInfoItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$trackInfoItem.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackInfoItem.description;
        this.this$0.trackInfoScrollY = 0;
        // Title and description always come from the item. showingTrackInfo is set before
        // showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
