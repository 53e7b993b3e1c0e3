/*
 * Holds one cached track as plain public fields; a new or empty() item has empty strings, NONE
 * state, playable false and a saved position of 0.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/** One track in the offline cache: where its file is, its state, and the saved playback position. */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public String uri = "";
	public String filePath = "";
	public String tempPath = "";
	public CacheState state = CacheState.NONE;
	public boolean playable;
	/** The saved playback position in ms. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
