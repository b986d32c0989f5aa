package io.privonor.sdk.tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppTrackingService extends Service {

    private ScheduledExecutorService executor;
    private ScheduledFuture scheduledFuture;

    public AppTrackingService() {
    }

    @Override
    public void onCreate() {
        try {
            // A single thread runs the i task right away and then every 10000 ms (10 s) at a fixed
            // rate; a run that throws stops all later runs.
            executor = Executors.newSingleThreadScheduledExecutor(new h(this));
            if (scheduledFuture != null) {
                scheduledFuture.cancel(false);
            }
            scheduledFuture = executor.scheduleAtFixedRate(new i(this), 0, 10000, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // After shutdown no new periodic run starts.
            executor.shutdown();
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
