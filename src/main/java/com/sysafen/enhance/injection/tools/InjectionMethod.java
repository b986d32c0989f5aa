/*
 * The ways injected code can be placed; INSERT_OR_APPEND is the only one.
 */
package com.sysafen.enhance.injection.tools;

public enum InjectionMethod {
    INSERT_OR_APPEND
}
