/*
 * Hands a local service to bound clients through a weak reference. Callers must check
 * serviceRef.get() for null before each use.
 */
package com.mivorio.dev542547.app943782;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service. Clients read the service from serviceRef, which is empty once the
 * service has been collected, so the binder never keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
