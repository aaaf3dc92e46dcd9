package com.cyritix.besthdcarsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service returns: it holds only a weak reference to its service, which
 * the client reads back with serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so clients must check it.
        serviceReference = new WeakReference<>(service);
    }
}
