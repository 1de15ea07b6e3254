package com.bradator.bharatanenenunewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It only carries a reference to the service
 * object, which clients call directly.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
