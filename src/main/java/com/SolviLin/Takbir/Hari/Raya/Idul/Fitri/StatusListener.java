/*
 * Callback keyed by audio uri that receives the cache item's new state.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/** Told of every real change of a cached item's state. */
public interface StatusListener {
	void onStatusChanged(String audioUri, CacheItem.CacheState newStatus);
}
