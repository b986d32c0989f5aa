/*
 * Runnable that runs one install-matching pass of g, with the service as its context.
 */
package io.privonor.sdk.tracking;

import android.app.Service;

/**
 * AppTrackingService's periodic task.
 */
public class i implements Runnable {

    private final Service service;

    public i(Service service) {
        this.service = service;
    }

    @Override
    public void run() {
        new g(service).a();
    }
}
