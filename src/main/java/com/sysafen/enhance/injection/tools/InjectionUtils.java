/*
 * No-op static markers, called as a pair, START_INJECTION then END_INJECTION, around injected
 * code.
 */
package com.sysafen.enhance.injection.tools;

/**
 * The two calls only mark where injected code starts and ends; they do nothing when run.
 */
public final class InjectionUtils {

    private InjectionUtils() {
    }

    public static void START_INJECTION() {
    }

    public static void END_INJECTION() {
    }
}
