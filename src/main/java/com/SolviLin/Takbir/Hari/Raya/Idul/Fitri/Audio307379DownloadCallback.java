package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * An implementation of DownloadCallback that passes the downloaded info to
 * Audio307379.handleDownload and remembers error messages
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
    public final void onDownloadComplete(ShoutcastInfo s)
    {
        // Passes along the item that started the download, so handleDownload acts on that item.
        Audio307379.handleDownload(activity, item, s);
    }
    
    @Override
    public final void onDownloadError(String msg, int code)
    {
        switch (code)
        {
            // Only codes -1 and -3 are remembered. Any other code leaves lastErrorMessage
            // unchanged.
            case -3:
            case -1:
                // Remember the last error
                activity.lastErrorMessage = msg;
                break;
                
            default:
                break;
        }
    }
}
