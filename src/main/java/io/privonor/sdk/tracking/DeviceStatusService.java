package io.privonor.sdk.tracking;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import io.privonor.sdk.SharedPreferencesProvider;

public class DeviceStatusService extends Service {

    private DeviceStatusTracker tracker;

    public DeviceStatusService() {
    }

    @Override
    public void onCreate() {
        try {
            IntentFilter intentFilter = new IntentFilter();

            // The dreaming actions need API 17; USER_PRESENT is registered only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
                intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            }

            // The receiver is made and registered only if some action was added; otherwise tracker
            // stays null.
            if (intentFilter.countActions() > 0) {
                tracker = new DeviceStatusTracker();
                registerReceiver(tracker, intentFilter);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Resets is_daydreaming so a stored true does not outlive the receiver that would
            // clear it.
            SharedPreferencesProvider.a()
                    .a("is_daydreaming", false)
                    .a(this);

            // Unregistering a receiver that was never registered throws, so a null tracker is
            // skipped.
            if (tracker != null) {
                unregisterReceiver(tracker);
            }

        } catch (Throwable ignored) {
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
