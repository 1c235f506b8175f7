/*
 * Lets a bound client reach the service through serviceRef; get() returns null once the service
 * has been collected.
 */
package com.bradator.rayvannynyimbompya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it keeps only a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
