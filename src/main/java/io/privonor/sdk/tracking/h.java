/*
 * Thread factory for AppTrackingService that names each thread after the service's simple class
 * name, for example "AppTrackingService".
 */
package io.privonor.sdk.tracking;

import android.app.Service;

import java.util.concurrent.ThreadFactory;

/**
 * Makes AppTrackingService's thread, named after the service.
 */
public class h implements ThreadFactory {

    private final Service service;

    public h(Service service) {
        this.service = service;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, service.getClass().getSimpleName());
    }
}
