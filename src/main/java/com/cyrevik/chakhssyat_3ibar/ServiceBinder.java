/*
 * Holds the service through a WeakReference, so a client holding the binder must check get() for
 * null once the service is gone.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it, without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
