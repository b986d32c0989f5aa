/*
 * Process-wide singleton fan-out: addObserver registers listeners, and notifyObservers calls each
 * in turn with the same name and map.
 */
package com.sysafen.enhance.tracking;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the events that Enhance receives from its SDKs (Enhance.sendEnhanceDataToConnector) to
 * every observer.
 */
public class EnhanceEvent {

    public interface EnhanceEventObserver {
        void logCustomEvent(String eventName, Map<String, String> params);
    }

    private static final EnhanceEvent instance = new EnhanceEvent();

    /**
     * Copy-on-write lets an observer be added during a notification; that pass iterates a snapshot
     * and misses the new observer.
     */
    private final List<EnhanceEventObserver> observers = new CopyOnWriteArrayList<>();

    public static EnhanceEvent getInstance() {
        return instance;
    }

    public void addObserver(EnhanceEventObserver observer) {
        // Duplicates by equals are skipped, so adding the same observer twice still gives one call
        // per event.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void notifyObservers(String eventName, Map<String, String> params) {
        for (EnhanceEventObserver observer : observers) {
            observer.logCustomEvent(eventName, params);
        }
    }
}
