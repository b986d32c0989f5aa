/*
 * Test helpers that recreate a clean app for each Robolectric test. launch resets the Enhance,
 * Adjust, Firebase and EnhanceEvent statics, grants network permissions and binds the measurement
 * service. It also points Adjust's URLs at an unreachable loopback port, then starts the launcher
 * activity. setting edits the manifest meta-data that Enhance reads. awaitLog, logged and the
 * reflection helpers let tests wait on log output and reach private statics.
 */
package com.sysafen.enhance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sysafen.enhance.tracking.EnhanceEvent;
import com.sysafen.thirdparty.analytics.AnalyticsAdjust;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the device gives the app under Robolectric (permissions, the in-app measurement service
 * bound, Adjust kept on loopback), a fresh Enhance for each test, and the launcher started as
 * Android starts it.
 */
public final class GameHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Changes a manifest setting; null removes it. */
    public static void setting(String key, Object value) {
        // Edits the package info that Robolectric serves, so Enhance's next metadata read sees the
        // change; launch must follow for SDK setup to pick it up.
        Bundle metaData = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(key);
        } else if (value instanceof Boolean) {
            metaData.putBoolean(key, (Boolean) value);
        } else {
            // Non-boolean values are stored as strings, so a number 5 becomes "5".
            metaData.putString(key, value.toString());
        }
    }

    public static ActivityController<UnityPlayerProxyActivity> launch(Intent intent) throws Exception {
        // Statics outlive a test in Robolectric's sandbox: the app starts afresh each test.
        setStatic(Enhance.class, "sdksCreated", false);
        ((List<?>) getStatic(Enhance.class, "analyticsSdks")).clear();
        // With the Enhance statics cleared above, the next create builds fresh SDKs; these fields
        // drop the cached Adjust wrapper, the Adjust instance and the zza field of
        // FirebaseAnalytics so those are rebuilt too.
        setStatic(AnalyticsAdjust.class, "m_instance", null);
        setStatic(Adjust.class, "defaultInstance", null);
        setStatic(FirebaseAnalytics.class, "zza", null);
        // Observers registered by an earlier test would otherwise still receive this test's
        // events.
        Field observers = EnhanceEvent.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((List<?>) observers.get(EnhanceEvent.getInstance())).clear();
        // Removes FirebaseApp instances so Firebase initializes again for this launch.
        FirebaseApp.clearInstancesForTest();

        Application app = app();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.WAKE_LOCK");
        // A bound AppMeasurementService lets Firebase Analytics reach its measurement service
        // in-process.
        Intent measurement = new Intent("com.google.android.gms.measurement.START").setClass(app, AppMeasurementService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppMeasurementService.class),
                Robolectric.buildService(AppMeasurementService.class, measurement).create().get().onBind(measurement));
        // Port 9 on loopback serves no HTTPS, so every Adjust request fails and the tests read the
        // outgoing packages from the logs.
        AdjustFactory.setBaseUrl("https://127.0.0.1:9");
        AdjustFactory.setGdprUrl("https://127.0.0.1:9");
        AdjustFactory.setSubscriptionUrl("https://127.0.0.1:9");
        // setup runs create, start, post-create, resume and visible, so the whole Enhance
        // lifecycle path runs.
        return Robolectric.buildActivity(UnityPlayerProxyActivity.class, intent).setup();
    }

    /** Idles the main looper until a log line of the tag holds the text, for up to 15 s. */
    public static boolean awaitLog(String tag, String text) throws InterruptedException {
        // Polls every 50 ms; each round idles the main looper so posted callbacks and their log
        // writes can run.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (logged(tag, text)) {
                return true;
            }
        }
        return false;
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring test: "abc" matches a line that reads "event abc123".
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
