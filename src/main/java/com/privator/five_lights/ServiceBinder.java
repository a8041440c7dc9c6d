/*
 * Carries a service to the screens that bind it without keeping it alive; callers must check get()
 * for null.
 */
package com.privator.five_lights;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services hand to the screens that bind them. It keeps only a weak
 * reference, so the reference may already be empty when a screen reads it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
