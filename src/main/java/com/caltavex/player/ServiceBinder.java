/*
 * Lets a bound client call the service object directly. This works only when client and service
 * run in the same process, and the client casts getService() to the concrete service type.
 */
package com.caltavex.player;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that AudioService and AudioCacheService return from onBind: it hands the bound
 * client the service itself.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
