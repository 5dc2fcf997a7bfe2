/*
 * Hands a local service to its bound clients through a weak reference held in the binder.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A bound client takes the service from
 * serviceRef. The reference is weak, so a binder kept by the system does not keep a destroyed
 * service alive.
 */

public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been garbage collected, so a client may find no
     * service.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder (T service) {
        serviceRef = new WeakReference<> (service);
    } // ServiceBinder (service)

}	// ServiceBinder
