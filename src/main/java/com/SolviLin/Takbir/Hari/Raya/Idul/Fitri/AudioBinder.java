/*
 * Wraps a bound service in a binder that holds it only weakly, so a client must check get() for
 * null before using it.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder AudioService and AudioCacheService return: it only holds a reference to the service. */
public class AudioBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public AudioBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
