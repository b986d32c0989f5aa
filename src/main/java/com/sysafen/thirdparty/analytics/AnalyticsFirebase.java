/*
 * Forwards the host framework's analytics calls to Firebase Analytics. initializeSdkImpl reads the
 * ad-revenue flags. When the firebase enabled metadata is set, it gets the FirebaseAnalytics
 * instance, applies the current data consent, marks the SDK configured and registers it as an
 * event observer. Every logging method needs both m_isConfigured and a non-null instance; it
 * builds a Bundle, calls logEvent, and logs failures instead of throwing them. Consent changes
 * switch collection on or off through the same helper used at start-up.
 */
package com.sysafen.thirdparty.analytics;

import android.os.Bundle;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.sysafen.enhance.tracking.EnhanceEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsFirebase  extends AnalyticsSdk implements EnhanceEvent.EnhanceEventObserver
{
	/**
	 * Set only after the instance is obtained and consent applied; all logging methods and consent
	 * updates check it.
	 */
	boolean m_isConfigured;
	String m_sdkVersion;
	
	private FirebaseAnalytics m_firebaseAnalytics;
	/**
	 * These two flags choose which ad platforms' 'ad_revenue_paid' events become Firebase
	 * impression events.
	 */
	private boolean trackAdRevenueAdMob;
	private boolean trackAdRevenueApplovin;

	@Override
	protected void initializeSdkImpl() {

		// The flags are read even when Firebase is disabled, before the enabled check.
		trackAdRevenueAdMob = Enhance.getBooleanMetadata( "co.enhance.firebase.ad_revenue_tracking.admob.enabled" );
		trackAdRevenueApplovin = Enhance.getBooleanMetadata( "co.enhance.firebase.ad_revenue_tracking.applovin.enabled" );

		if ( Enhance.getBooleanMetadata( "fgl.firebase.enabled" ) )
		{
			try
			{
				logDebug( "initialize" );
				m_firebaseAnalytics = FirebaseAnalytics.getInstance( Enhance.getForegroundActivity() );
				// Consent is applied before m_isConfigured is set, so collection is already on or
				// off before any event can be logged.
				applyDataConsentStatus();
				logDebug( "ready" );
				m_isConfigured = true;
                // Reached only after a start that did not throw; an exception above skips both the
                // configured flag and the observer registration.
                EnhanceEvent.getInstance().addObserver(this);
			} catch ( Exception e ) {
				logError( "exception while initializing: " + e.toString(), e );
		    } catch ( Error e ) {
				logError( "error while initializing: " + e.toString(), e );
		    }
		} else {
			logDebug( "not configured" );
		}
	}

	/**
	 * Maps consent to Firebase's collection switch: opted in enables collection and any other
	 * state disables it; a null instance leaves the switch untouched.
	 */
	private void applyDataConsentStatus() {
        if (m_firebaseAnalytics != null)
        {
            if ( isDataConsentOptedIn() )
            {
                logDebug("[DataConsent] Opt-In Firebase Analytics.");
                m_firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            } else {
                logDebug("[DataConsent] Opt-Out Firebase Analytics.");
                m_firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            }
        }
    }

	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
		try {
			// Changes that arrive before configuration are ignored; the state at that time is
			// applied at start-up instead.
			if( m_isConfigured )
            {
                applyDataConsentStatus();
            }
		} catch ( Exception e ) {
			e.printStackTrace();
	    }
	}

	@Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.API;
    }

    @Override
	public void logCustomEvent( String eventName )
	{
		if ( m_isConfigured )
		{
			try
			{
				if( m_firebaseAnalytics != null )
				{
					try
					{

						// The one-argument form sends the name with an empty bundle.
						Bundle bundle = new Bundle();
						logDebug( "logCustomEvent: " + eventName );
						m_firebaseAnalytics.logEvent( eventName, bundle );
					} catch ( Exception e ) {
						logError( "exception while sending: " + e.toString(), e );
				    } catch ( Error e ) {
						logError( "exception in while sending: " + e.toString(), e );
				    }
				} else  {
					logDebug( "no analytics instance" );
				}
			} catch ( Exception e ) {
				logError( "exception while sending: " + e.toString(), e );
		    } catch ( Error e ) {
				logError( "error while sending: " + e.toString(), e );
		    }
		}
	}

    @Override
    public void logCustomEvent(String eventName, Map<String, String> params) {
        if ( m_isConfigured )
        {
            try
            {
                if( m_firebaseAnalytics != null )
                {
                    try
                    {
                        Bundle bundle = new Bundle();
                        // Ad revenue is re-mapped rather than copied. It passes only for an AdMob
                        // or Applovin platform whose flag is on; any other platform returns
                        // without sending.
                        if(eventName.equals( "ad_revenue_paid" )){
                            String adNetID = params.get("adPlatform");

                            boolean isTracked = false;

                            if( trackAdRevenueAdMob  && adNetID.equals("AdMob")){
                                isTracked = true;
                            } else if ( trackAdRevenueApplovin && adNetID.equals("Applovin") ){
                                isTracked = true;
                            }


                            if( isTracked == false) {
                                return;
                            }

                            bundle.putString("ad_platform", params.get("adPlatform"));
                            // "items" is always one item named "Ads"; Firebase takes items
                            // only as an array of bundles and drops the event otherwise.
                            Bundle item = new Bundle();
                            item.putString(FirebaseAnalytics.Param.ITEM_NAME, "Ads");
                            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[] { item });

                            if (params.containsKey("adSource")){
                                bundle.putString("ad_source", params.get("adSource"));
                            }

                            if (params.containsKey("adFormat")){
                                bundle.putString("ad_format", params.get("adFormat"));
                            }

                            if (params.containsKey("adUnitId")){
                                bundle.putString("ad_unit_name", params.get("adUnitId"));
                            }

                            // adRevenue is parsed into the double 'value', e.g. '0.0125' gives
                            // 0.0125. A non-numeric string throws and the inner catch logs it, so
                            // neither impression event is sent; micros and precision stay strings.
                            if (params.containsKey("adRevenue")){
                                String revenueStr = params.get( "adRevenue" );
                                double revenue = Double.parseDouble( revenueStr );
                                bundle.putDouble("value", revenue);
                            }

                            if (params.containsKey("adRevenueMicros")){
                                String revenueMicrosStr = params.get( "adRevenueMicros" );
                                bundle.putString("valuemicros", revenueMicrosStr);
                            }

                            if (params.containsKey("currencyCode")){
                                bundle.putString("currency", params.get("currencyCode"));
                            }

                            if (params.containsKey("adRevenuePrecision")){
                                bundle.putString("precision", params.get("adRevenuePrecision"));
                            }

                            // The same bundle is logged under two event names.
                            m_firebaseAnalytics.logEvent("ad_impression", bundle);
                            m_firebaseAnalytics.logEvent("paid_ad_impression", bundle);
                            return;
                        }

                        // Other events copy every param into the bundle as a string under its own
                        // key.
                        logDebug( "logCustomEvent: " + eventName + " with: " + params );
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            bundle.putString( param.getKey(), param.getValue() );
                        }
                        m_firebaseAnalytics.logEvent( eventName, bundle );
                    } catch ( Exception e ) {
                        logError( "exception while sending: " + e.toString(), e );
                    } catch ( Error e ) {
                        logError( "exception while sending: " + e.toString(), e );
                    }
                } else  {
                    logDebug( "no app tracker" );
                }
            } catch ( Exception e ) {
                logError( "exception while sending: " + e.toString(), e );
            } catch ( Error e ) {
                logError( "error while sending: " + e.toString(), e );
            }
        }
    }

	@Override
	public void logPurchaseEvent( String productId, String currencyCode, double price, HashMap<String, String> extraData )
	{
		if( m_isConfigured )
		{
			try
			{
				if( m_firebaseAnalytics != null )
				{
					try
					{
						Bundle bundle = new Bundle();
						logDebug( "logPurchaseEvent [productId:" + productId + ", currencyCode: " + currencyCode + ", price: " + price + "]" );
						
						// Quantity defaults to 1 and stays 1 when 'quantity' is not an integer,
						// e.g. 'three' gives 1.
						int quantity = 1;
						
	        	        if( extraData.containsKey("quantity") ) {
		        	        try {
		        	            quantity = Integer.parseInt(extraData.get("quantity"));
			        	    } catch ( Exception e ) {
			        	        // the quantity value must be an integer
			        	        logDebug( "Product quantity (" + extraData.get("quantity") +") must be an integer. Will use instead '1' as quantity" );
			        	    }
	        	        }

						// The price fills both PRICE and VALUE, and the purchase is sent as
						// 'ecommerce_purchase'.
						bundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId);
						bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
						bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
						bundle.putInt(FirebaseAnalytics.Param.QUANTITY, quantity);
						m_firebaseAnalytics.logEvent("ecommerce_purchase", bundle);
					} catch ( Exception e ) {
						logError( "exception while sending: " + e.toString(), e );
				    } catch ( Error e ) {
						logError( "exception while sending: " + e.toString(), e );
				    }
				} else  {
					logDebug( "no app tracker" );
				}
			} catch ( Exception e ) {
				logError( "exception while sending: " + e.toString(), e );
		    } catch ( Error e ) {
				logError( "error while sending: " + e.toString(), e );
		    }
		}
	}

	@Override
	public void logEvent( String eventName, String string1, String string2, String number1, String number2 )
	{
		if( m_isConfigured )
		{
			try
			{
				if( m_firebaseAnalytics != null )
				{
					try
					{
						Bundle bundle = new Bundle();

						// Null or empty fields are left out; number1 and number2 are sent as
						// strings under 'int1' and 'int2', not parsed.
						if( string1 != null && string1.length() != 0 ) {
							bundle.putString( "string1", string1 );
						}
						if( string2 != null && string2.length() != 0 ) {
							bundle.putString( "string2", string2 );
						}
						if( number1 != null && number1.length() != 0 ) {
							bundle.putString( "int1", number1 );
						}
						if( number2 != null && number2.length() != 0 ) {
							bundle.putString( "int2", number2 );
						}

						m_firebaseAnalytics.logEvent( eventName, bundle );
					} catch ( Exception e ) {
						logError( "exception while sending: " + e.toString(), e );
				    } catch ( Error e ) {
						logError( "exception while sending: " + e.toString(), e );
				    }
				} else  {
					logDebug( "no app tracker" );
				}
			} catch ( Exception e ) {
				logError( "exception while sending: " + e.toString(), e );
		    } catch ( Error e ) {
				logError( "error while sending: " + e.toString(), e );
		    }
		}
	}


    @Override
    public String getSdkId() {
        return "firebase";
    }

    @Override
    public String getSdkName() {
        return "Firebase";
    }

    @Override
    public String getSdkVersion() {
        return "9.4.0";
    }

    @Override
    public boolean autoEnable() {
        return true;
    }

    @Override
    public boolean requiresDataConsent() {
        return true;
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return true;
    }
}
