/*
 * Base type that Enhance drives for each analytics SDK. Subclasses supply their identity and
 * autoEnable and override only the hooks they need. The base holds the SDK's consent status and
 * calls onDataConsentStatusChange when that status changes.
 */
package com.sysafen.enhance.sdks.implementation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import co.enhance.core.DataConsent;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every analytics SDK that Enhance creates and drives. The logging calls do nothing
 * unless the SDK overrides them.
 */
public abstract class AnalyticsSdk {

    /**
     * Starts UNKNOWN, so isDataConsentOptedIn is false until Enhance or an INVOKE intent sets
     * OPTED_IN.
     */
    private DataConsent.Status dataConsentStatus = DataConsent.Status.UNKNOWN;

    public abstract String getSdkId();

    public abstract String getSdkName();

    public abstract String getSdkVersion();

    public abstract boolean autoEnable();

    /**
     * Called by Enhance once, after the SDK is created and its consent confirmed.
     */
    public void initialize() {
        // Subclasses put their setup in initializeSdkImpl; initialize runs it with no further
        // work.
        initializeSdkImpl();
    }

    protected void initializeSdkImpl() {
    }

    protected void logDebug(String message) {
        // Log lines are tagged with the SDK's name, so each SDK's output can be filtered apart.
        Log.d(getSdkName(), message);
    }

    protected void logError(String message) {
        Log.e(getSdkName(), message);
    }

    protected void logError(String message, Throwable throwable) {
        Log.e(getSdkName(), message, throwable);
    }

    public boolean isDataConsentOptedIn() {
        return dataConsentStatus == DataConsent.Status.OPTED_IN;
    }

    /**
     * Set by Enhance; the SDK hears of the change only when the status really changes.
     */
    public void setDataConsentStatus(DataConsent.Status status) {
        DataConsent.Status oldStatus = dataConsentStatus;
        dataConsentStatus = status;
        // Example: going from UNKNOWN to OPTED_IN fires the hook once, and setting OPTED_IN again
        // fires nothing; the field already holds the new value when the hook runs.
        if (oldStatus != status) {
            onDataConsentStatusChange(oldStatus, status);
        }
    }

    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
    }

    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.API;
    }

    public boolean requiresDataConsent() {
        // With this false default, Enhance never auto-opts-in an SDK that does not override it.
        return false;
    }

    public boolean autoConfirmDataConsentOptIn() {
        return false;
    }

    public void logCustomEvent(String eventName) {
    }

    public void logCustomEvent(String eventName, Map<String, String> params) {
    }

    /**
     * Every purchase passes here, configured or not.
     */
    public void logPurchaseEvent(String productId, String currencyCode, double price, HashMap<String, String> extraData) {
        // The base logs only the product, currency and price; extraData is not logged.
        logDebug("logPurchaseEvent [productId:" + productId + ", currencyCode: " + currencyCode + ", price: " + price + "]");
    }

    public void logEvent(String eventName, String string1, String string2, String number1, String number2) {
    }

    public void activityOnCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void activityOnResume(Activity activity) {
    }

    public void activityOnPause(Activity activity) {
    }

    public void advertisingIdObtained(String advertisingId) {
    }
}
