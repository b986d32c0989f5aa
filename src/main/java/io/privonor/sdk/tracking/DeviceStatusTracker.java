package io.privonor.sdk.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.privonor.sdk.SharedPreferencesProvider;

public class DeviceStatusTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action;
            // Skipped because a switch on a null string throws NullPointerException.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            action = intent.getAction();

            switch (action) {
                case Intent.ACTION_DREAMING_STARTED:
                    // The flag is stored before j runs; DeviceStatusService sets it back to false
                    // on destroy.
                    SharedPreferencesProvider.a()
                            .a("is_daydreaming", true)
                            .a(context);
                    j.b(context);
                    break;
                case Intent.ACTION_DREAMING_STOPPED:
                    SharedPreferencesProvider.a()
                            .a("is_daydreaming", false)
                            .a(context);
                    j.a(context);
                    break;
                case Intent.ACTION_BOOT_COMPLETED:
                // Boot and unlock call j.a, as dreaming stopped does, but leave is_daydreaming
                // unchanged.
                case Intent.ACTION_USER_PRESENT:
                    j.a(context);
                    break;
            }
        } catch (Throwable ignored) {
        }
    }
}
