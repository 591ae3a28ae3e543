/*
 * A service passes itself to this binder; clients read serviceRef.get() and must handle null once
 * the service has been collected.
 */
package com.ZalreRix.betaku;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it holds its service weakly so a client never keeps a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service){
		this.serviceRef = new WeakReference<T>(service);
	}
}
