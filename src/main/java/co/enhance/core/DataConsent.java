/*
 * Consent values shared by Enhance and its SDKs: three statuses and one consent type; the class is
 * never instantiated.
 */
package co.enhance.core;

public final class DataConsent {

    public enum Status {
        UNKNOWN,
        OPTED_IN,
        OPTED_OUT
    }

    public enum Type {
        API
    }

    private DataConsent() {
    }
}
