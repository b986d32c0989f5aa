/*
 * Reports whether any stored tracked app is still unmatched, stopping at the first one found;
 * returns false when none are stored.
 */
package io.privonor.sdk.tracking;

import android.content.Context;

public class p {

    /**
     * True while some tracked app's install is not yet matched: tracking still has work.
     */
    public static boolean a(Context context) {
        for (l app : k.a(context)) {
            if (!app.c()) {
                return true;
            }
        }
        return false;
    }
}
