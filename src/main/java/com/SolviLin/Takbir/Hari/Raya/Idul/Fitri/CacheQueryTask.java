/*
 * Declares the per-track cache operations, each keyed by the audio URI: lookups of the item, its
 * state, its file and temp paths and whether it is cached, setters for state, saved position, file
 * path and playability, and a status listener.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/** The cache queries AudioCacheMap answers and AudioCacheService passes on to it. */
public interface CacheQueryTask {
	CacheItem getItem(String audioUri);
	String getCacheDirPath();
	boolean hasItem(String audioUri);
	void setListener(StatusListener listener);
	void setProgress(String audioUri, int progress);
	void setItemStatusDetail(String audioUri, int progress, CacheItem.CacheState newStatus);
	void setStatus(String audioUri, CacheItem.CacheState newStatus);
	boolean isCached(String audioUri);
	CacheItem.CacheState getStatus(String audioUri);
	String getFilePath(String audioUri);
	void setFilePath(String audioUri, String filePath);
	String getTempPath(String audioUri);
	String createTempPath(String audioUri);
	void setPlayable(String audioUri, boolean playable);
}
