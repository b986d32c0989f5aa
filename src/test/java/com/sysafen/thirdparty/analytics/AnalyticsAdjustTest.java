/*
 * Robolectric tests of the Adjust SDK as driven through Enhance. Each test launches the launcher,
 * sends INVOKE broadcasts built by AnalyticsFirebaseTest.invoke, and checks the packages that
 * Adjust writes to its log. Adjust's URLs point at a closed loopback port, so requests fail and
 * only the logged package contents are checked. packages turns a path and key/value pairs into a
 * regex and waits for a matching log line.
 */
package com.sysafen.thirdparty.analytics;

import static com.sysafen.enhance.GameHost.app;
import static com.sysafen.enhance.GameHost.awaitLog;
import static com.sysafen.enhance.GameHost.launch;
import static com.sysafen.enhance.GameHost.logged;
import static com.sysafen.enhance.GameHost.setting;
import static com.sysafen.thirdparty.analytics.AnalyticsFirebaseTest.bundle;
import static com.sysafen.thirdparty.analytics.AnalyticsFirebaseTest.events;
import static com.sysafen.thirdparty.analytics.AnalyticsFirebaseTest.invoke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAdjustTest {

    /** The packages of that path that Adjust built, waiting until one holds each parameter. */
    static List<String> packages(String path, String... keysAndValues) throws InterruptedException {
        // Example: packages("/session", "app_token", "abc") matches a log message whose first line
        // is the /session path and which has a line of tab, "app_token", spaces, "abc", newline;
        // each pair adds one lookahead, so the order of pairs does not matter.
        StringBuilder pattern = new StringBuilder("(?s)Path:\\s+" + path + "\n.*");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Values are quoted, so characters such as "{" or "." in JSON or prices match
            // literally.
            pattern.append("(?=.*\t").append(keysAndValues[i]).append(" +").append(Pattern.quote(keysAndValues[i + 1])).append("\n)");
        }
        Pattern wanted = Pattern.compile(pattern.toString());
        // Polls for up to 15 s by sleeping, without idling the main looper.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            List<String> found = ShadowLog.getLogsForTag("Adjust").stream().map(item -> item.msg)
                    .filter(msg -> msg.startsWith("Path:") && wanted.matcher(msg).find()).collect(Collectors.toList());
            if (!found.isEmpty()) {
                return found;
            }
        }
        throw new AssertionError("no Adjust package " + pattern);
    }

    @Test
    public void setUpFromSettings() throws Exception {
        // Default settings: the first session package must carry sandbox and the app token and
        // then fail against the loopback URL.
        launch(new Intent(Intent.ACTION_MAIN));
        packages("/session", "environment", "sandbox", "app_token", "abcdefghijkl");
        assertTrue(awaitLog("Adjust", "Session failure callback called!"));
        assertTrue(awaitLog("Adjust", "Fetching FCM registration token failed"));
        // Setup also leaves a FirebaseApp in place.
        assertFalse(FirebaseApp.getApps(app()).isEmpty());
        assertTrue(logged("Adjust", "initialize SDK"));

        ShadowLog.clear();
        // Without the app token, a relaunch logs "not configured", and after a second of waiting
        // nothing about the event has been logged.
        setting("co.enhance.adjust.app_token", null);
        launch(new Intent(Intent.ACTION_MAIN)).get().sendBroadcast(invoke("logCustomEvent", "abc123"));
        assertTrue(logged("Adjust", "not configured"));
        // The pause gives a late event time to appear, so its absence means something.
        Thread.sleep(1000);
        assertFalse(logged("Adjust", "abc123"));
    }

    @Test
    public void customEventByName() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Three events: "init" and "abc123" must produce event packages with their tokens, and
        // "level_up" must not appear in the log.
        activity.sendBroadcast(invoke("logCustomEvent", "init"));
        activity.sendBroadcast(invoke("logCustomEvent", "abc123"));
        activity.sendBroadcast(invoke("logCustomEvent", "level_up"));
        // Each callback_params holds the event name as event_type.
        packages("/event", "event_token", "inittk", "callback_params", "{\"event_type\":\"init\"}");
        packages("/event", "event_token", "abc123", "callback_params", "{\"event_type\":\"abc123\"}");
        assertTrue(logged("Adjust", "Current request is rejected."));
        assertFalse(logged("Adjust", "level_up"));

        // This name yields a forget-device request rather than an event, and the name itself is
        // not logged.
        activity.sendBroadcast(invoke("logCustomEvent", "adjust_gdprForgetMe"));
        packages("/gdpr_forget_device");
        assertFalse(logged("Adjust", "adjust_gdprForgetMe"));
    }

    @Test
    public void eventWithParameterMap() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // An adjustToken entry in params selects the event token; the remaining params go out with
        // the event.
        activity.sendBroadcast(invoke("logCustomEvent", "level_done").putExtra("params", bundle("adjustToken", "map123", "level", "5")));
        // With no adjustToken, the SDK logs that the param is missing.
        activity.sendBroadcast(invoke("logCustomEvent", "no_token").putExtra("params", bundle("level", "5")));
        // Two ad revenue events differ only in adPlatform; the final assertion expects exactly one
        // matching applovin_max_sdk package.
        for (String platform : new String[] { "AdMob", "Applovin" }) {
            activity.sendBroadcast(invoke("logCustomEvent", "ad_revenue_paid").putExtra("params", bundle("adPlatform", platform,
                    "adRevenue", "0.5", "adSource", "AppLovin", "adUnitId", "unit-1", "adPlacement", "placement-1")));
        }

        String event = packages("/event", "event_token", "map123").get(0);
        // Both the map's level and the event name appear in the sent package.
        assertTrue(event.contains("\"level\":\"5\"") && event.contains("\"event_type\":\"level_done\""));
        assertTrue(logged("Adjust", "The 'adjustToken' param is missing"));
        assertEquals(1, packages("/ad_revenue", "source", "applovin_max_sdk", "revenue", "0.5", "currency", "USD",
                "ad_revenue_network", "AppLovin", "ad_revenue_unit", "unit-1", "ad_revenue_placement", "placement-1").size());
    }

    @Test
    public void purchase() throws Exception {
        // One purchase intent is sent twice: first with the default settings, then without the IAP
        // token setting.
        Intent purchase = new Intent("com.sysafen.INVOKE").putExtra("method", "logPurchaseEvent").putExtra("productId", "gems")
                .putExtra("currencyCode", "EUR").putExtra("price", 2.99).putExtra("extraData", bundle("quantity", "3"));
        launch(new Intent(Intent.ACTION_MAIN)).get().sendBroadcast(purchase);
        // A price of 2.99 is logged as revenue "2.99000" with currency EUR and token iaptkn.
        String event = packages("/event", "event_token", "iaptkn", "revenue", "2.99000", "currency", "EUR").get(0);
        for (String params : new String[] { "callback_params", "partner_params" }) {
            // extraData's "quantity" appears as productQuantity, and productId appears in both
            // callback and partner params.
            assertTrue(Pattern.compile("\t" + params + " +\\{[^\n]*\"productQuantity\":\"3\"").matcher(event).find());
            assertTrue(Pattern.compile("\t" + params + " +\\{[^\n]*\"productId\":\"gems\"").matcher(event).find());
        }

        // Removing the token name setting makes the next purchase log "No IAP evenToken!".
        setting("co.enhance.adjust.iap_event_token_name", null);
        launch(new Intent(Intent.ACTION_MAIN)).get().sendBroadcast(purchase);
        assertTrue(logged("Adjust", "No IAP evenToken!"));
    }

    @Test
    public void attributionReachesEnhanceObservers() throws Exception {
        // Lets Robolectric record the verbose FA log lines.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        launch(new Intent(Intent.ACTION_MAIN));
        Field field = AnalyticsAdjust.class.getDeclaredField("adjustConfig");
        field.setAccessible(true);
        Field instance = AnalyticsAdjust.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        // The listener on AnalyticsAdjust's private config is fired directly with a hand-built
        // attribution, in place of an attribution change reported by Adjust.
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        attribution.costAmount = 1.5;
        ((AdjustConfig) field.get(instance.get(null))).onAttributionChangedListener.onAttributionChanged(attribution);

        // The attribution must reach Enhance's observers as an attributionData event that carries
        // the network and the cost.
        String event = events("attributionData").get(0);
        assertTrue(event.contains("network=Organic") && event.contains("costAmount=1.5"));
    }
}
