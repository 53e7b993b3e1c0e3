/*
 * Carries a MetadataTask's outcome back to Audio307362. Both the activity and the item are fixed
 * at construction, so a late result is always paired with the track it was asked for.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * Download callback for one track. A result is passed to showShoutcastTrackInfo together with that track.
 */
final class Audio307362DownloadCallback implements MetadataTask.DownloadCallback {
    final Audio307362 activity;
    final AudioItem item;

    Audio307362DownloadCallback(Audio307362 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo info) {
        this.activity.showShoutcastTrackInfo(this.item, info);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        // Only ERROR_PARSE and ERROR_BAD_RESPONSE keep the stream's url in lastBadHtml. Every
        // other code is ignored.
        switch (errorCode) {
            case MetadataTask.ERROR_PARSE:
            case MetadataTask.ERROR_BAD_RESPONSE: {
                this.activity.lastBadHtml = url;
            }
            // The assignment above also falls through into this branch, which does nothing, so the
            // outcome is the same either way.
            default: 
        }
    }
}
