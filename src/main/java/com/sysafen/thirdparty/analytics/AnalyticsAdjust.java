/*
 * Bridges the host framework's analytics calls to the Adjust SDK. The constructor reads every
 * setting from manifest metadata. Only when an app token is present and the enabled flag is set
 * does it build an AdjustConfig, start Adjust and set m_configured, which every tracking method
 * checks first. Custom events arrive either as a bare name or as a map carrying an 'adjustToken'
 * entry; a bare name is mapped to a token and passed on to the map-taking overload. Purchases use
 * the configured IAP token. Session resume and pause come from registered lifecycle callbacks, or
 * from the activity hooks on older platforms.
 */
package com.sysafen.thirdparty.analytics;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsAdjust extends AnalyticsSdk
{
	/**
	 * Returned by getSdkName, getSdkId and getSdkVersion; SDK_ID also tags the attribution data
	 * sent to the connector.
	 */
	public final static String SDK_NAME				= "Adjust";
	public final static String SDK_ID				= "adjust";
	public final static String SDK_VERSION			= "4.28.9";

    /**
     * Holds the first instance constructed. A later construction sees it set and returns at once,
     * so that object keeps m_configured false and all its tracking methods do nothing.
     */
    private static AnalyticsAdjust m_instance = null;

    /**
     * Set only as the last step of a constructor setup that did not throw; every tracking method
     * returns or skips its work while it is false.
     */
    private boolean m_configured		                = false;
    private boolean m_isTestMode						= false;
    private boolean m_isVerboseMode						= false;
    /**
     * When true, the constructor fetches the Firebase Cloud Messaging token and hands it to Adjust
     * as the push token.
     */
    private boolean uninstallTrackingEnabled            = false;
    /**
     * Gates the 'ad_revenue_paid' branch; AppLovin MAX is the only network whose revenue is
     * forwarded, and only while this is true.
     */
    private boolean trackAdRevenueApplovin              = false;
    private String appToken								= null;
    /**
     * Token substituted when the one-argument logCustomEvent receives the name 'init'; null or
     * empty turns that mapping off.
     */
    private String initEventToken						= null;
    /**
     * Token used for every purchase event; logPurchaseEvent logs an error and sends nothing when
     * it is null or empty.
     */
    private String iapEventToken						= null;
    private String m_advertisingId;
    private AdjustConfig adjustConfig;

    public AnalyticsAdjust()
    {
    	// Only the first instance goes on to read metadata and start Adjust; without this guard a
    	// second instance would call Adjust.onCreate and register lifecycle callbacks again.
    	if( m_instance == null ) {
    		m_instance = this;
    	} else {
    		return;
    	}

    	// All settings are read before the enabled check below, so they are loaded even when
    	// Adjust stays off.
    	appToken 								= Enhance.getStringMetadata( "co.enhance.adjust.app_token" );
    	initEventToken 							= Enhance.getStringMetadata( "co.enhance.adjust.init_event_token_name" );
    	iapEventToken          					= Enhance.getStringMetadata( "co.enhance.adjust.iap_event_token_name" );
    	m_isTestMode 							= Enhance.getBooleanMetadata( "co.enhance.adjust.test_mode" );
    	m_isVerboseMode 						= Enhance.getBooleanMetadata( "co.enhance.adjust.verbose_mode" );
    	uninstallTrackingEnabled                = Enhance.getBooleanMetadata( "co.enhance.adjust.enable_uninstall_tracking" );
        trackAdRevenueApplovin              = Enhance.getBooleanMetadata( "co.enhance.adjust.ad_revenue_tracking.applovin_max.enabled" );

    	// Both conditions are needed: without a token or the enabled flag the SDK is never started
    	// and the object stays unconfigured.
    	if( appToken != null
    		&& Enhance.getBooleanMetadata( "co.enhance.adjust.enabled" ) )
    	{
            try {

                // The test_mode flag selects the sandbox environment; otherwise data goes to
                // production.
                String environment = m_isTestMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
                adjustConfig = new AdjustConfig( Enhance.getApplicationInstance(), appToken, environment);
                // Attribution updates are flattened into string pairs and passed to the connector
                // as 'attributionData', tagged with this SDK's id; costAmount is the only field
                // converted, with String.valueOf.
                adjustConfig.setOnAttributionChangedListener( new OnAttributionChangedListener() {
                    public void onAttributionChanged( AdjustAttribution attribution ) {
                        logDebug( "Attribution callback called!" );
                        logDebug( "Attribution: " + attribution.toString() );
                        // A failure while building or forwarding the map stays inside the
                        // listener, where it is only printed.
                        try {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put( "adgroup",		attribution.adgroup );
                            params.put( "adid",			attribution.adid );
                            params.put( "campaign",		attribution.campaign );
                            params.put( "clickLabel",	attribution.clickLabel );
                            params.put( "costCurrency",	attribution.costCurrency );
                            params.put( "costType",		attribution.costType );
                            params.put( "creative",		attribution.creative );
                            params.put( "network",		attribution.network );
                            params.put( "trackerName",	attribution.trackerName );
                            params.put( "trackerToken",	attribution.trackerToken );
                            params.put( "costAmount",	String.valueOf( attribution.costAmount ) );
                            Enhance.sendEnhanceDataToConnector( getSdkId(), "attributionData", params );
                        } catch ( Exception e ){
                            e.printStackTrace();
                        }
                    }
                } );

                // These listeners only log outcomes; returning true from the deep link listener
                // lets Adjust open the deferred link it received.
                if ( m_isVerboseMode ) {
                    // Log every callback (success and failure)
                    adjustConfig.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
                        @Override
                        public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                            logDebug("Event success callback called!");
                            logDebug("Event success data: " + adjustEventSuccess.toString());
                        }
                    } );
                    adjustConfig.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
                        @Override
                        public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                            logDebug("Event failure callback called!");
                            logDebug("Event failure data: " + adjustEventFailure.toString());
                        }
                    } );
                    adjustConfig.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                        @Override
                        public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                            logDebug("Session success callback called!");
                            logDebug("Session success data: " + adjustSessionSuccess.toString());
                        }
                    } );
                    adjustConfig.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
                        @Override
                        public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
                            logDebug("Session failure callback called!");
                            logDebug("Session failure data: " + adjustSessionFailure.toString());
                        }
                    } );
                    adjustConfig.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
                        @Override
                        public boolean launchReceivedDeeplink(Uri uri) {
                            logDebug("Deferred deep link callback called!");
                            logDebug("Deep link URL: " + uri);
                            return true;
                        }
                    });
                    adjustConfig.setLogLevel(LogLevel.VERBOSE);
                }


                // Lets the SDK keep sending tracked data while the app is in the background.
                adjustConfig.setSendInBackground(true);
                // Must come after every listener and log setting, since the config is handed to
                // Adjust here.
                Adjust.onCreate(adjustConfig);

                // From API 14, the registered callbacks drive onResume and onPause for every
                // activity. The explicit onResume covers the activity already showing, because the
                // callbacks only fire on later resumes. Below API 14, activityOnResume and
                // activityOnPause do this instead.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Enhance.getApplicationInstance().registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
                    Adjust.onResume();
                }

                // The push token arrives asynchronously, after the constructor has returned; if
                // the fetch fails it is only logged and Adjust gets no token.
                if (uninstallTrackingEnabled) {
                    logDebug("Adjust Uninstall Tracking is enabled. Fetch the Firebase Token.");
                    // retrieve token firebase
                    FirebaseApp.initializeApp(Enhance.getApplicationContext());
                    // getInstance relies on the default FirebaseApp that was initialized just
                    // before.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        logDebug("Fetching FCM registration token failed " + task.getException());
                                        return;
                                    }

                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    logDebug("FCM token for Adjust: " + token);
                                    Adjust.setPushToken(token, Enhance.getApplicationContext());
                                }
                            });
                }

                logDebug("initialize SDK");
                // Reached only if nothing above threw; any Exception or Error is printed and
                // leaves the integration off.
                m_configured = true;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
    	} else {
    		logDebug( "not configured" );
    	}
    }

    public void activityOnCreate( Activity activity, Bundle savedInstanceState )
    {
    	super.activityOnCreate(activity, savedInstanceState);
    }

    @Override
    public void logCustomEvent( String event )
    {
    	// Null names are dropped before anything else, so the checks below can call methods on the
    	// name.
    	if( event == null ) {
    		return;
    	}

    	if( m_configured )
    	{
            try {

                // process as GDPR Forget Me
                if (event != null && event.equals("adjust_gdprForgetMe")) {
                    Adjust.gdprForgetMe(Enhance.getApplicationContext());
                    return;
                }

                // if is an Adjust Token we can process event, if not that param's missing.
                String adjustToken = null;
                // this could be the Init Event token.
                if (event.equals("init") && initEventToken != null && !initEventToken.isEmpty()) {
                    adjustToken = initEventToken;
                } else if (event.length() == 6) {
                    adjustToken = event;
                }

                if (adjustToken == null) {
                    logError("To log event with Adjust you need to call \"logEvent\" with parameters map. Use as 'adjustToken' " +
                            "as param name and as param value place Adjust event token. Current request is rejected.");
                    return;
                }

                // Forwarding through the map overload keeps token handling and the 'event_type'
                // parameter in one place; event_type then carries the original name, e.g. 'init'
                // rather than the init token.
                HashMap<String, String> targetValues = new HashMap<String, String>();
                targetValues.put("adjustToken", adjustToken);
                logCustomEvent(event, targetValues);
            } catch (Exception e) {
                logError("exception in Adjust: " + e.toString(), e);
            } catch (Error e) {
                logError("error in Adjust: " + e.toString(), e);
            }
    	}
    }

    
    @Override
    public void logCustomEvent(String eventToken, Map<String, String> targetValues)
    {
    	if ( !m_configured ) {
    	    return;
        }

    	try {
            // A null map falls back to the one-argument form, which always builds a map before
            // calling back here, so the two overloads call each other at most once per event.
            if (targetValues == null) {
                // if there is no targetValues map, we process the eventToken with the targetValues == null method.
                logCustomEvent(eventToken);
                return;
            }

            // Ad revenue is tracked as AdjustAdRevenue, not as an event. An adPlatform of
            // 'Applovin' with the AppLovin MAX flag on is the only case that maps to a source; any
            // other platform is dropped without a log.
            if (eventToken.equals("ad_revenue_paid")) {
                String adNetID = targetValues.get("adPlatform");
                String source = null;
                if(  trackAdRevenueApplovin && adNetID.equals("Applovin")) {
                    source = "applovin_max_sdk";
                }

                // Not tracked for this network
                if( source == null ) {
                    return;
                }

                AdjustAdRevenue revenue = new AdjustAdRevenue(source);

                // Each optional key is set only if present. adRevenue is parsed as a double and
                // always labelled USD, so '0.0042' becomes revenue 0.0042 USD; a non-numeric value
                // throws and is logged by the outer catch, and nothing is tracked.
                if (targetValues.containsKey("adRevenue")) {
                    String adRevenue = targetValues.get("adRevenue");
                    revenue.setRevenue(Double.valueOf(adRevenue), "USD");
                }

                if (targetValues.containsKey("adSource")) {
                    String adSource = targetValues.get("adSource");
                    revenue.setAdRevenueNetwork(adSource);
                }

                if (targetValues.containsKey("adUnitId")) {
                    String adUnitId = targetValues.get("adUnitId");
                    revenue.setAdRevenueUnit(adUnitId);
                }

                if (targetValues.containsKey("adPlacement")) {
                    String adPlacement = targetValues.get("adPlacement");
                    revenue.setAdRevenuePlacement(adPlacement);
                }

                Adjust.trackAdRevenue(revenue);
                return;
            }

            // Every event other than ad revenue must carry its token in the map, including those
            // built by the one-argument form.
            if (!targetValues.containsKey("adjustToken")) {
                logError("The 'adjustToken' param is missing. Use as 'adjustToken' as param name and " +
                        "as param value place Adjust event token. Current request is rejected.");
                return;
            }

            String adjustToken = targetValues.get("adjustToken");
            AdjustEvent adjustEvent = new AdjustEvent(adjustToken);
            // All other entries become callback parameters under their own keys; the token key is
            // skipped because it already names the event.
            for (String key : targetValues.keySet()) {
                if (key.equals("adjustToken")) {
                    continue;
                }

                String value = targetValues.get(key);
                adjustEvent.addCallbackParameter(key, value);
            }

            // we add the origin event type. the event token could be related to others event types
            // and we want to keep that information as a param.
            adjustEvent.addCallbackParameter("event_type", eventToken);

            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            logError("exception in Adjust: " + e.toString(), e);
        } catch (Error e) {
            logError("error in Adjust: " + e.toString(), e);
        }

    }

    private String fixEventToken( String event )
    {
		if( event.length() == 6 ) {
			return event;
		} else if( event.length() > 6 ) {
			return event.substring( 0, 6 );
		} else {
			String paddingString = "000000".substring( 0, 6 - event.length() );
			return event + paddingString;
		}
    }




	@Override
	public void advertisingIdObtained( String advertisingId )
	{
		super.advertisingIdObtained(advertisingId);
		m_advertisingId = advertisingId;
	}



	@Override
	public void logPurchaseEvent( String productId, String currencyCode, double price, HashMap<String, String> extraData )
	{
		super.logPurchaseEvent(productId, currencyCode, price, extraData);

		try {
		if( m_configured )
		{
			// Quantity defaults to 1 and stays 1 when the 'quantity' extra is not an integer: '2'
			// gives 2, while '2.5' or 'two' gives 1.
			int quantity = 1;

			if( extraData != null && extraData.containsKey("quantity") ) {
				try {
					quantity = Integer.parseInt(extraData.get("quantity"));
		    	} catch ( Exception e ) {
					logDebug("Product quantity (" + extraData.get("quantity") +") must be an integer. Will use instead '1' as quantity");
		    	}
			}

			if (iapEventToken == null || iapEventToken.isEmpty()) {
				logError( "No IAP evenToken!");
				return;
			}

			AdjustEvent adjustEvent = new AdjustEvent(iapEventToken);

			// Price and currency code go to Adjust as given, with no conversion.
			adjustEvent.setRevenue(price, currencyCode);

			// we will add a productId and quantity to a copy of the extraData param.
			HashMap<String, String> extraDataClone = new HashMap<String, String>();
			// productId and productQuantity are put first, so an extra with the same key
			// overwrites them; the raw 'quantity' key is never copied.
			extraDataClone.put("productId", productId);
			extraDataClone.put("productQuantity", "" + quantity);

			if (extraData != null) {
				for (String key : extraData.keySet()) {
					// we will skip quantity, because we added as productQuantity.
					if (key.equals("quantity")) {
						continue;
					}
					extraDataClone.put(key, extraData.get(key));
				}
			}

			// Each pair is sent both as a callback parameter and as a partner parameter.
			for (String key : extraDataClone.keySet()) {
				String value = extraDataClone.get(key);
				adjustEvent.addCallbackParameter(key, value);
				adjustEvent.addPartnerParameter(key, value);
			}

			Adjust.trackEvent(adjustEvent);
		}
		} catch ( Exception e ) {
			e.printStackTrace();
	    }
	}




	@Override
	public void activityOnResume( Activity activity )
	{
		super.activityOnResume(activity);
		try {
		    if( m_configured )
		    {
		    	// Runs only below API 14, where the constructor registered no lifecycle callbacks;
		    	// on newer versions a call here as well would resume Adjust twice for each
		    	// activity.
		    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		            Adjust.onResume();
		        }
		    }
		} catch ( Exception e ) {
			logError("exception in Adjust: " + e.toString(), e);
	    } catch  ( Error e ) {
			logError("error in Adjust: " + e.toString(), e);
	    }
	}
	
	@Override
	public void activityOnPause( Activity activity )
	{
		super.activityOnPause(activity);
		try {
		    if( m_configured )
		    {
		    	// Mirrors activityOnResume: from API 14 the pause comes from the lifecycle
		    	// callbacks instead.
		    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		            Adjust.onPause();
		        }
		    }
		} catch ( Exception e ) {
			logError("exception in Adjust: " + e.toString(), e);
	    } catch  ( Error e ) {
			logError("error in Adjust: " + e.toString(), e);
	    }
	}

    @Override
    public String getSdkId() {
        return SDK_ID;
    }

    @Override
    public String getSdkName() {
        return SDK_NAME;
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public boolean autoEnable() {
        return true;
    }

    /**
     * Registered once with the Application by the constructor. It forwards every activity's resume
     * and pause to Adjust so that sessions follow the visible activity, and ignores the other
     * lifecycle events.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityStarted(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
