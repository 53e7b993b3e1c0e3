/*
 * Turns the two outcomes of a MetadataTask into calls on one Audio307356. A finished download goes
 * to showTrackInfo together with the item fixed at construction. A parse or bad-response error
 * records the url in lastHtml, and every other error code is ignored.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307356DownloadCallback implements MetadataTask.DownloadCallback {

    final Audio307356 activity;
    final AudioItem item;

    Audio307356DownloadCallback(Audio307356 activity, AudioItem item) {
       this.activity = activity;
       this.item = item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo info) {
       // Passes the metadata for the item captured when this callback was created to the outer
       // activity.
       activity.showTrackInfo(item, info);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
       // Only these error codes store the stream's url
       switch (errorCode) {
          case MetadataTask.ERROR_PARSE:
          case MetadataTask.ERROR_BAD_RESPONSE:
             activity.lastHtml = url;
             break;
          default:
             break;
       }
    }
}
