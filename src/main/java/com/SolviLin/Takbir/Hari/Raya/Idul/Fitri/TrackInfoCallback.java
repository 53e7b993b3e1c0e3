/*
 * Single-method callback that hands a finished tag read to its receiver.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/** Receives the tags read by AssetInfoTask or UrlInfoTask; info is null when none could be read. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
