package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * An implementation of DownloadCallback that passes the downloaded info to
 * Audio307379.handleDownload and remembers the stream whose info failed
 */
final class Audio307379DownloadCallback
    implements MetadataTask.DownloadCallback
{
    final Audio307379 activity;
    final AudioItem item;
    
    Audio307379DownloadCallback(Audio307379 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(ShoutcastInfo info)
    {
        // Passes along the item that started the download, so handleDownload acts on that item.
        Audio307379.handleDownload(activity, item, info);
    }
    
    @Override
    public final void onDownloadError(String url, int errorCode)
    {
        switch (errorCode)
        {
            // Only ERROR_BAD_RESPONSE and ERROR_PARSE are remembered. Any other code leaves
            // lastErrorMessage unchanged.
            case MetadataTask.ERROR_PARSE:
            case MetadataTask.ERROR_BAD_RESPONSE:
                // Remember the stream whose status page failed
                activity.lastErrorMessage = url;
                break;
                
            default:
                break;
        }
    }
}
