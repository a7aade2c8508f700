/*
 * Lets a client in the same process that binds to the service get the service object itself, typed
 * as T, from the binder.
 */
package com.nordadex.murotaljuz30;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
