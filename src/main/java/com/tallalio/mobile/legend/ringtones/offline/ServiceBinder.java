package com.tallalio.mobile.legend.ringtones.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 * 
 * @param <T>
 *              The type of the service.
 */
public class ServiceBinder<T> extends Binder
{

    /** The service. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
