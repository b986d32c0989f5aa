/*
 * Static hub between the game's launcher activity and the analytics SDKs. The first
 * onActivityCreate records the application, builds the auto-enabled SDKs once, applies automatic
 * consent and initializes them. Every later lifecycle call is forwarded to that same list. INVOKE
 * intents caught by interceptIntent are decoded in emulateBroadcastReceive into calls on every
 * SDK. Data an SDK reports comes back through sendEnhanceDataToConnector to EnhanceEvent's
 * observers. All state is static and held without locks.
 */
package com.sysafen.enhance;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.sysafen.enhance.tracking.EnhanceEvent;
import com.sysafen.thirdparty.analytics.AnalyticsAdjust;
import com.sysafen.thirdparty.analytics.AnalyticsFirebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enhance's entry point: the launcher activity reports its lifecycle here, and the game's
 * "com.sysafen.INVOKE" intents are handled here as calls on every enabled analytics SDK.
 */
public final class Enhance {

    private static final String TAG = "Enhance";
    /**
     * interceptIntent takes only intents with exactly this action; any other action is left for
     * the caller to start.
     */
    private static final String ACTION_INVOKE = "com.sysafen.INVOKE";

    /**
     * Set on each onActivityCreate and null until then, so the metadata and context getters need a
     * created activity first.
     */
    private static Application application;
    /**
     * The activity last started or resumed; it is cleared only when that same activity stops or is
     * destroyed.
     */
    private static Activity foregroundActivity;
    /**
     * Guards the one-time SDK creation, so a recreated activity does not build or initialize the
     * SDKs twice.
     */
    private static boolean sdksCreated;
    /**
     * Filled once, in creation order (Firebase, then Adjust), with only the SDKs whose autoEnable
     * is true; every dispatch loop walks it in that order.
     */
    private static final List<AnalyticsSdk> analyticsSdks = new ArrayList<>();

    private Enhance() {
    }

    public static Application getApplicationInstance() {
        return application;
    }

    public static Context getApplicationContext() {
        // Throws NullPointerException if no activity has been created yet, since application is
        // still null.
        return application.getApplicationContext();
    }

    public static Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * The application's manifest meta-data value for the key, or null when absent.
     */
    public static String getStringMetadata(String key) {
        // Any meta-data type is turned into text by toString, so an integer value of 5 comes back
        // as "5".
        Object value = getMetadata().get(key);
        return value != null ? value.toString() : null;
    }

    public static boolean getBooleanMetadata(String key) {
        // Returns false both when the key is absent and when its value is not a boolean.
        return getMetadata().getBoolean(key, false);
    }

    private static Bundle getMetadata() {
        try {
            // Reads the manifest meta-data afresh on every call, so a changed value is seen on the
            // next read.
            Bundle metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A manifest with no meta-data yields null here; the empty bundle keeps callers free
            // of null checks.
            return metaData != null ? metaData : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        // Stored before the SDKs are built, so their constructors and autoEnable can already read
        // settings.
        application = activity.getApplication();
        foregroundActivity = activity;
        if (!sdksCreated) {
            sdksCreated = true;
            // Firebase is built and checked before Adjust, and every SDK is constructed whether or
            // not it enables.
            for (AnalyticsSdk sdk : new AnalyticsSdk[] { new AnalyticsFirebase(), new AnalyticsAdjust() }) {
                if (sdk.autoEnable()) {
                    analyticsSdks.add(sdk);
                }
            }
            for (AnalyticsSdk sdk : analyticsSdks) {
                // Consent is set before initialize, so the SDK starts already opted in; otherwise
                // its status is left as it was, UNKNOWN unless the SDK set it.
                if (sdk.requiresDataConsent() && sdk.autoConfirmDataConsentOptIn()) {
                    sdk.setDataConsentStatus(DataConsent.Status.OPTED_IN);
                }
                sdk.initialize();
            }
        }
        // Runs on every create, including the first and after initialization, so each SDK sees the
        // activity that triggered it.
        for (AnalyticsSdk sdk : analyticsSdks) {
            sdk.activityOnCreate(activity, savedInstanceState);
        }
    }

    public static void onActivityStart(Activity activity) {
        // Start only records the activity; the SDKs hear of it on resume.
        foregroundActivity = activity;
    }

    public static void onActivityResume(Activity activity) {
        foregroundActivity = activity;
        for (AnalyticsSdk sdk : analyticsSdks) {
            sdk.activityOnResume(activity);
        }
    }

    /**
     * Pausing keeps foregroundActivity; it is cleared only on stop or destroy.
     */
    public static void onActivityPause(Activity activity) {
        for (AnalyticsSdk sdk : analyticsSdks) {
            sdk.activityOnPause(activity);
        }
    }

    public static void onActivityStop(Activity activity) {
        clearForegroundActivity(activity);
    }

    public static void onActivityDestroy(Activity activity) {
        clearForegroundActivity(activity);
    }

    private static void clearForegroundActivity(Activity activity) {
        // An incoming activity may start before the old one stops; comparing identity keeps the
        // new one recorded.
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    /**
     * Returns whether Enhance consumed the back press; nothing of Enhance shows over the game.
     */
    public static boolean onActivityBackPressed(Activity activity) {
        return false;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No SDK of this app starts an activity for a result.
    }

    /**
     * Handles a "com.sysafen.INVOKE" intent as Enhance's own receiver would: its "method" extra
     * names the call made on every enabled SDK.
     */
    public static void emulateBroadcastReceive(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        // Read for every method, even those that ignore it; null when the extra is missing.
        String eventName = intent.getStringExtra("eventName");
        if ("logCustomEvent".equals(method)) {
            Bundle params = intent.getBundleExtra("params");
            for (AnalyticsSdk sdk : analyticsSdks) {
                // A missing params bundle selects the one-argument call, so SDKs can tell a bare
                // event from one sent with an empty map.
                if (params == null) {
                    sdk.logCustomEvent(eventName);
                } else {
                    sdk.logCustomEvent(eventName, toMap(params));
                }
            }
        } else if ("logEvent".equals(method)) {
            for (AnalyticsSdk sdk : analyticsSdks) {
                // The two numbers arrive as string extras and are passed on unparsed.
                sdk.logEvent(eventName, intent.getStringExtra("string1"), intent.getStringExtra("string2"),
                        intent.getStringExtra("number1"), intent.getStringExtra("number2"));
            }
        } else if ("logPurchaseEvent".equals(method)) {
            for (AnalyticsSdk sdk : analyticsSdks) {
                // A missing price becomes 0, and a missing extraData bundle becomes an empty map.
                sdk.logPurchaseEvent(intent.getStringExtra("productId"), intent.getStringExtra("currencyCode"),
                        intent.getDoubleExtra("price", 0), toMap(intent.getBundleExtra("extraData")));
            }
        } else if ("setDataConsentStatus".equals(method)) {
            // The status extra must be an exact enum name such as "OPTED_OUT"; a missing or other
            // value makes valueOf throw before any SDK is told.
            DataConsent.Status status = DataConsent.Status.valueOf(intent.getStringExtra("status"));
            for (AnalyticsSdk sdk : analyticsSdks) {
                sdk.setDataConsentStatus(status);
            }
        } else {
            Log.w(TAG, "INVOKE with an unknown method: " + method);
        }
    }

    private static HashMap<String, String> toMap(Bundle bundle) {
        // Always returns a new map, empty for a null bundle; a value that is not a string maps to
        // null.
        HashMap<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }

    /**
     * Returns true when Enhance handled the intent, which then must not be started.
     */
    public static boolean interceptIntent(Activity activity, Intent intent) {
        if (!ACTION_INVOKE.equals(intent.getAction())) {
            return false;
        }
        // The intent is handled synchronously on the caller's thread before this returns.
        emulateBroadcastReceive(activity, intent);
        return true;
    }

    /**
     * Data that an SDK hands to Enhance, passed on to EnhanceEvent's observers as an event.
     */
    public static void sendEnhanceDataToConnector(String sdkId, String dataType, Map<String, String> params) {
        Log.d(TAG, "data from " + sdkId + ": " + dataType);
        // The SDK's data type becomes the event name that observers receive; sdkId reaches only
        // the debug log.
        EnhanceEvent.getInstance().notifyObservers(dataType, params);
    }
}
