/*
 * Mutable record of one tracked app: a fixed package name and record time, plus a matched flag
 * that g sets.
 */
package io.privonor.sdk.tracking;

/**
 * One tracked app: its package name, the time it was recorded in ms, and whether its install was
 * matched.
 */
public class l {

    private final String packageName;
    private final long recordedAt;
    private boolean matched;

    public l(String packageName, long recordedAt, boolean matched) {
        this.packageName = packageName;
        this.recordedAt = recordedAt;
        this.matched = matched;
    }

    public String a() {
        return packageName;
    }

    public long b() {
        return recordedAt;
    }

    public boolean c() {
        return matched;
    }

    /**
     * Changes only this object; k.a must store it for the change to persist.
     */
    public void a(boolean matched) {
        this.matched = matched;
    }
}
