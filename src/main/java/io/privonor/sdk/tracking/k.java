/*
 * Persists tracked apps in the SDK's preferences file, one string entry per package, keyed
 * "tracked_app_" plus the package name. b reads one entry, a(Context, l) writes one, and
 * a(Context) lists them all.
 */
package io.privonor.sdk.tracking;

import android.content.Context;

import io.privonor.sdk.SharedPreferencesProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tracked apps (l) in the SDK's preferences, one entry a package: "time,matched".
 */
public class k {

    private static final String PREFIX = "tracked_app_";

    public static l b(Context context, String packageName) {
        String value = SharedPreferencesProvider.b(context).getString(PREFIX + packageName, null);
        // Null when the package has no entry, which g treats as not tracked.
        return value != null ? read(packageName, value) : null;
    }

    public static void a(Context context, l app) {
        // Example: a package recorded at 5000 and not yet matched is stored as "5000,false";
        // writing it again replaces the entry.
        SharedPreferencesProvider.b(context).edit()
                .putString(PREFIX + app.a(), app.b() + "," + app.c())
                .apply();
    }

    public static List<l> a(Context context) {
        List<l> apps = new ArrayList<>();
        for (Map.Entry<String, ?> entry : SharedPreferencesProvider.b(context).getAll().entrySet()) {
            // Only entries with the prefix are tracked apps; the file also holds flags such as
            // last_job_run.
            if (entry.getKey().startsWith(PREFIX)) {
                apps.add(read(entry.getKey().substring(PREFIX.length()), (String) entry.getValue()));
            }
        }
        return apps;
    }

    private static l read(String packageName, String value) {
        // Example: "5000,true" splits into 5000 and true; a value without a comma throws.
        String[] fields = value.split(",");
        return new l(packageName, Long.parseLong(fields[0]), Boolean.parseBoolean(fields[1]));
    }
}
