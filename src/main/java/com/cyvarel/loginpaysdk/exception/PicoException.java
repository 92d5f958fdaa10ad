/*
 * Unchecked exception carrying only a message; network and dialog failures are wrapped in it for
 * listeners.
 */
package com.cyvarel.loginpaysdk.exception;

/**
 * SDK 异常
 */
public class PicoException extends RuntimeException {

    public PicoException(String message) {
        super(message);
    }
}
