package com.quasavex.picovrlib.hummingbirdclient;

/**
 * Told when the controller service is bound or unbound.
 */
public interface BindCallback {
    /**
     * isBound is true on connect and false on disconnect.
     */
    void bindCallBack(boolean isBound);
}
