/*
 * Checks the proxy activity that starts the Unity player: it forwards the launch extras, registers
 * the application and foreground activity with Enhance, and creates the analytics SDK list once.
 * It also passes lifecycle callbacks to the SDKs and intercepts "com.sysafen.INVOKE" intents
 * whether they are broadcast or started. RecordingSdk is added by reflection to Enhance's static
 * analyticsSdks list, so calls that Enhance routes land in its calls list as strings. Because that
 * list is static and filled at launch, record is called only after launch.
 */
package com.unity3d.player;

import static com.sysafen.enhance.GameHost.app;
import static com.sysafen.enhance.GameHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.sysafen.thirdparty.analytics.AnalyticsAdjust;
import com.sysafen.thirdparty.analytics.AnalyticsFirebase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerProxyActivityTest {

    /** An SDK of the test's own, added beside the real ones, that records what Enhance hands it. */
    static class RecordingSdk extends AnalyticsSdk {
        /**
         * Entries are plain strings, so tests can compare them with List.of. For example,
         * logCustomEvent("level_up", {k=v}) records "level_up{k=v}" through Map.toString.
         */
        final List<String> calls = new ArrayList<>();

        public String getSdkId() { return "recording"; }
        public String getSdkName() { return "Recording"; }
        public String getSdkVersion() { return "1"; }
        public boolean autoEnable() { return true; }
        public void logCustomEvent(String eventName, Map<String, String> params) { calls.add(eventName + params); }
        /**
         * The price goes through Double.toString: 1.99 with EUR and {quantity=2} gives "gems
         * 1.99EUR{quantity=2}".
         */
        public void logPurchaseEvent(String productId, String currencyCode, double price, HashMap<String, String> extraData) {
            calls.add(productId + " " + price + currencyCode + extraData);
        }
        public void activityOnResume(Activity activity) { calls.add("resume"); }
        public void activityOnPause(Activity activity) { calls.add("pause"); }
    }

    @SuppressWarnings("unchecked")
    private static List<AnalyticsSdk> enabledSdks() throws Exception {
        // The field is static, hence get(null). The returned reference is Enhance's own list, so
        // adding to it changes which SDKs Enhance calls.
        Field field = Enhance.class.getDeclaredField("analyticsSdks");
        field.setAccessible(true);
        return (List<AnalyticsSdk>) field.get(null);
    }

    /**
     * Added after launch, the SDK misses the creation-time calls and records only the ones that
     * follow.
     */
    private static RecordingSdk record() throws Exception {
        RecordingSdk sdk = new RecordingSdk();
        enabledSdks().add(sdk);
        return sdk;
    }

    @Test
    public void launchStartsUnityWithTheExtrasAndCreatesTheSdksOnce() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("level", "3")).get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("level"));
        // Masking with 65536 checks that this one flag bit is set, whatever other flags the intent
        // carries.
        assertEquals(65536, started.getFlags() & 65536);
        assertSame(app(), Enhance.getApplicationInstance());
        assertSame(activity, Enhance.getForegroundActivity());
        // The copy is taken before a second proxy activity is created. It must still equal the
        // live list afterwards, so creating again neither adds nor replaces SDKs.
        List<AnalyticsSdk> sdks = new ArrayList<>(enabledSdks());
        assertEquals(2, sdks.size());
        assertTrue(sdks.get(0) instanceof AnalyticsFirebase && sdks.get(1) instanceof AnalyticsAdjust);

        Robolectric.buildActivity(UnityPlayerProxyActivity.class).create();
        assertEquals(sdks, enabledSdks());
    }

    @Test
    public void lifecycleReachesEnhanceAndTheSdks() throws Exception {
        ActivityController<UnityPlayerProxyActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        RecordingSdk sdk = record();

        controller.pause().resume();
        // Pause and resume reach the SDK in order. Stopping clears the foreground activity,
        // starting sets it again, and destroy clears it.
        assertEquals(List.of("pause", "resume"), sdk.calls);
        controller.pause().stop();
        assertNull(Enhance.getForegroundActivity());
        controller.start();
        assertSame(controller.get(), Enhance.getForegroundActivity());
        controller.destroy();
        assertNull(Enhance.getForegroundActivity());
    }

    @Test
    public void backPressFinishesTheActivity() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invokeIntentsGoToEnhanceAndOthersGoThrough() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Drains the Unity start from launch, so the later null check sees only the intents this
        // test starts.
        shadowOf(activity).getNextStartedActivity();
        RecordingSdk sdk = record();
        Bundle params = new Bundle();
        params.putString("k", "v");
        Bundle extraData = new Bundle();
        extraData.putString("quantity", "2");

        // The same action is intercepted through both sendBroadcast and startActivity. An intent
        // with no method, or an unknown method, must produce no SDK call and no error.
        activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("method", "logCustomEvent")
                .putExtra("eventName", "level_up").putExtra("params", params));
        activity.startActivity(new Intent("com.sysafen.INVOKE").putExtra("method", "logPurchaseEvent")
                .putExtra("productId", "gems").putExtra("currencyCode", "EUR").putExtra("price", 1.99)
                .putExtra("extraData", extraData));
        activity.sendBroadcast(new Intent("com.sysafen.INVOKE"));
        activity.startActivity(new Intent("com.sysafen.INVOKE").putExtra("method", "noSuchMethod"));
        assertEquals(List.of("level_up{k=v}", "gems 1.99EUR{quantity=2}"), sdk.calls);
        // None of the four invoke intents may reach the system as a broadcast or an activity
        // start.
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Intents without the invoke action must pass through unchanged; the started view intent
        // is the very same instance.
        Intent broadcast = new Intent().setClassName(activity, "some.Receiver");
        Intent view = new Intent(Intent.ACTION_VIEW);
        activity.sendBroadcast(broadcast);
        activity.startActivity(view);
        assertEquals(List.of(broadcast), shadowOf(app()).getBroadcastIntents());
        assertSame(view, shadowOf(activity).getNextStartedActivity());
    }
}
