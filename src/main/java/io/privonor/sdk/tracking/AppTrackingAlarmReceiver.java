package io.privonor.sdk.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppTrackingAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure is swallowed, so the alarm broadcast never crashes the app.
        try {
            new g(context).a();
            if (!p.a(context)) {
                j.b(context);
            }
        } catch (Throwable ignored) {
        }
    }
}
