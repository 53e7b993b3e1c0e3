/*
 * Both checks read the external storage state through storageState(), which turns a
 * RuntimeException into MEDIA_UNKNOWN; MEDIA_UNKNOWN then passes both checks.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.Environment;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The storage and network checks of the cache. It needs no Context, never throws, and answers true
 * when the state cannot be known.
 */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	/** Cached files can be read: external storage is mounted, read-only or not. */
	static boolean isStorageAvailable() {
		String state = storageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
				|| Environment.MEDIA_UNKNOWN.equals(state);
	}

	/** Files can be downloaded: storage is writable and a network interface other than loopback is up. */
	static boolean canAutoDownload() {
		String state = storageState();
		// MEDIA_MOUNTED_READ_ONLY fails here because a download must write.
		if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_UNKNOWN.equals(state)) {
			return false;
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// No interfaces at all counts as no network.
			if (interfaces == null) {
				return false;
			}
			for (NetworkInterface networkInterface : Collections.list(interfaces)) {
				// Example: only lo up gives false; lo and wlan0 both up gives true.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			// A failed interface query counts as connected, by the rule that an unknown state
			// answers true.
			return true;
		}
	}

	private static String storageState() {
		try {
			return Environment.getExternalStorageState();
		} catch (RuntimeException e) {
			return Environment.MEDIA_UNKNOWN;
		}
	}
}
