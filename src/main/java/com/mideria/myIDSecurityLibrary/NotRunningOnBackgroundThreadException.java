/*
 * Raised when a call that must run off the main thread runs on it.
 */
package com.mideria.myIDSecurityLibrary;

public class NotRunningOnBackgroundThreadException extends Exception {
    public NotRunningOnBackgroundThreadException(String message) {
        super(message);
    }
}
