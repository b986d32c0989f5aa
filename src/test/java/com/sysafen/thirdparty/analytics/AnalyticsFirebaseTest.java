/*
 * Drives the Firebase analytics integration under Robolectric by sending "com.sysafen.INVOKE"
 * broadcasts to a launched host activity, then checks the results in the captured log. Most checks
 * read the verbose "FA" tag. Each test launches through GameHost.launch and builds its intents
 * with invoke and bundle. It then uses events, or awaitLog directly, to wait for a line before
 * reading what ShadowLog holds. The tests cover the setting and consent gates, custom events with
 * parameters, ad revenue, purchases, and the dropping of empty values.
 */
package com.sysafen.thirdparty.analytics;

import static com.sysafen.enhance.GameHost.awaitLog;
import static com.sysafen.enhance.GameHost.launch;
import static com.sysafen.enhance.GameHost.logged;
import static com.sysafen.enhance.GameHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFirebaseTest {

    @Before
    public void logFirebase() {
        // Makes Log.isLoggable report verbose for the "FA" tag, so code that checks it writes the
        // detail lines these tests match on.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
    }

    /**
     * The host routes these intents by the "method" extra. eventName may be null, as in the
     * consent calls, which need no event.
     */
    static Intent invoke(String method, String eventName) {
        return new Intent("com.sysafen.INVOKE").putExtra("method", method).putExtra("eventName", eventName);
    }

    static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Takes alternating key and value strings, so an odd count makes keysAndValues[i + 1]
        // throw ArrayIndexOutOfBoundsException. For example, bundle("item", "sword") gives the
        // single entry item=sword.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** What Firebase logged of the app's events of that name, waiting for the first. */
    static List<String> events(String name) throws InterruptedException {
        // The trailing comma stops "name=level_up," from matching a longer name such as
        // level_up_2. The origin=app prefix leaves out lines for events from other origins.
        String line = "origin=app,name=" + name + ",";
        // Only the first match is awaited, so the list holds whatever matching lines ShadowLog has
        // captured at that moment.
        awaitLog("FA", line);
        return ShadowLog.getLogsForTag("FA").stream().map(item -> item.msg)
                .filter(msg -> msg.contains(line)).collect(Collectors.toList());
    }

    @Test
    public void setUpFollowsTheSettingAndConsent() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // The first launch is expected to opt in by default and turn measurement on.
        assertTrue(logged("Firebase", "[DataConsent] Opt-In Firebase Analytics."));
        assertTrue(awaitLog("FA", "Setting app measurement enabled (FE): true"));

        // Clearing the log keeps the first launch's lines from satisfying the checks after the
        // relaunch.
        ShadowLog.clear();
        setting("fgl.firebase.enabled", false);
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.sendBroadcast(invoke("logCustomEvent", "level_up"));
        // With the setting off, the invoke is still received, but it is reported as not configured
        // and never reaches logCustomEvent.
        assertTrue(logged("Firebase", "not configured"));
        assertFalse(logged("Firebase", "logCustomEvent"));
    }

    @Test
    public void consentChangeSwitchesCollection() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        awaitLog("FA", "Setting app measurement enabled (FE): true");
        // Opting out must switch measurement off, so the event sent next must not be logged. The
        // event sent after OPTED_IN must appear exactly once.
        activity.sendBroadcast(invoke("setDataConsentStatus", null).putExtra("status", "OPTED_OUT"));
        assertTrue(awaitLog("FA", "Setting app measurement enabled (FE): false"));
        activity.sendBroadcast(invoke("logCustomEvent", "opted_out"));
        activity.sendBroadcast(invoke("setDataConsentStatus", null).putExtra("status", "OPTED_IN"));
        activity.sendBroadcast(invoke("logCustomEvent", "opted_in"));
        // Waiting for opted_in, which was sent after opted_out, gives the earlier event its chance
        // to appear before the negative check.
        assertEquals(1, events("opted_in").size());
        assertFalse(logged("FA", "name=opted_out"));
    }

    @Test
    public void customEventsAndAdRevenue() throws Exception {
        // Of the four ad_revenue_paid events, only the numeric AdMob one is expected to become an
        // ad_impression. Applovin is switched off by this setting, Unity is expected to yield
        // none, and "lots" fails parsing.
        setting("co.enhance.firebase.ad_revenue_tracking.applovin.enabled", false);
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.sendBroadcast(invoke("logCustomEvent", "level_up"));
        activity.sendBroadcast(invoke("logCustomEvent", "shop").putExtra("params", bundle("item", "sword")));
        for (String[] ad : new String[][] { { "Applovin", "0.5" }, { "Unity", "0.5" }, { "AdMob", "lots" },
                { "AdMob", "0.0125" } }) {
            activity.sendBroadcast(invoke("logCustomEvent", "ad_revenue_paid").putExtra("params",
                    bundle("adPlatform", ad[0], "adRevenue", ad[1], "adSource", "src", "currencyCode", "USD")));
        }

        assertEquals(1, events("level_up").size());
        assertTrue(events("shop").get(0).contains("item=sword"));
        List<String> impressions = events("ad_impression");
        assertEquals(1, impressions.size());
        // A single paid_ad_impression is expected alongside the single ad_impression.
        assertEquals(1, events("paid_ad_impression").size());
        for (String expected : new String[] { "ad_platform=AdMob", "value=0.0125", "currency=USD", "ad_source=src" }) {
            assertTrue(expected, impressions.get(0).contains(expected));
        }
        // The unparsable "lots" revenue surfaces as a NumberFormatException in the log, and the
        // events sent after it are still processed.
        assertTrue(logged("Firebase", "exception while sending: java.lang.NumberFormatException"));
    }

    @Test
    public void purchase() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // "lots" is not a number. The second purchase is expected to log quantity=1, so an
        // unparsable quantity falls back to 1.
        for (String quantity : new String[] { "2", "lots" }) {
            activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("method", "logPurchaseEvent")
                    .putExtra("productId", "gems").putExtra("currencyCode", "EUR").putExtra("price", 1.99)
                    .putExtra("extraData", bundle("quantity", quantity)));
        }
        // Waits for the second purchase's line, because events only waits for the first match.
        awaitLog("FA", "quantity=1");
        List<String> purchases = events("ecommerce_purchase");
        // value equals price, not price times quantity: a price of 1.99 with quantity 2 gives
        // value=1.99. Index 0 and index 1 rely on the log keeping the order in which the purchases
        // were sent.
        for (String expected : new String[] { "currency=EUR", "item_id=gems", "price=1.99", "value=1.99", "quantity=2" }) {
            assertTrue(expected, purchases.get(0).contains(expected));
        }
        assertTrue(purchases.get(1).contains("quantity=1"));
    }

    @Test
    public void logEventLeavesOutEmptyValues() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // number1 is expected to show up as int1. The empty string2 is dropped, and int2, never
        // sent, is absent too.
        activity.sendBroadcast(invoke("logEvent", "score").putExtra("string1", "a").putExtra("string2", "")
                .putExtra("number1", "5"));
        String event = events("score").get(0);
        assertTrue(event.contains("string1=a") && event.contains("int1=5"));
        assertFalse(event.contains("string2") || event.contains("int2"));
    }
}
