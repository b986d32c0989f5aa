/*
 * Lazily created process singleton that records whether a matched install awaits reporting.
 */
package io.privonor.sdk;

import android.content.Context;

/**
 * The SDK's instance.
 */
public class m {

    private static m instance;

    /**
     * Synchronized, so two threads calling first at the same time still share one instance; the
     * context is not kept.
     */
    public static synchronized m a(Context context) {
        if (instance == null) {
            instance = new m();
        }
        return instance;
    }

    /**
     * Keeps whether a matched install waits to be reported.
     */
    public void a(Context context, boolean installMatched) {
        // Overwrites the stored install_matched flag; g only ever passes true.
        SharedPreferencesProvider.a()
                .a("install_matched", installMatched)
                .a(context);
    }
}
