/*
 * Where in a marked method the injected code goes: after the super call, at the start or at the
 * end.
 */
package com.sysafen.enhance.injection.tools;

public enum InsertionLocation {
    AFTER_SUPER,
    START_OF_METHOD,
    END_OF_METHOD
}
