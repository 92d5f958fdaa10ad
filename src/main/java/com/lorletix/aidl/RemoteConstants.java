package com.lorletix.aidl;

/**
 * Constants shared with the platform service; it sends the ordinals.
 */
public class RemoteConstants {

    /**
     * Ordinals are the wire values, ENTITLED = 0 up to NOT_VR_SIGNED = 3, so don't reorder or
     * insert.
     */
    public enum EntitlementResult {
        ENTITLED,
        NOT_ENTITLED,
        NOT_LOGGED_IN,
        NOT_VR_SIGNED
    }
}
