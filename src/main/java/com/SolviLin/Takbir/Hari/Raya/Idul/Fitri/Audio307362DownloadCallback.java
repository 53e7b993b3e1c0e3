package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * Download callback for one track. A result is passed to showShoutcastTrackInfo together with that track.
 */
final class Audio307362$16 implements MetadataTask.DownloadCallback {
    final Audio307362 this$0;
    final AudioItem val$trackInfoItem;

    Audio307362$16(Audio307362 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$trackInfoItem = item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo info) {
        this.this$0.showShoutcastTrackInfo(this.val$trackInfoItem, info);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
        switch (code) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = html;
            }
            default: 
        }
    }
}
