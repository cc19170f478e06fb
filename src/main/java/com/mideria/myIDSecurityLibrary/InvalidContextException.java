/*
 * Raised when a call gets an unsuitable context, such as an application context.
 */
package com.mideria.myIDSecurityLibrary;

public class InvalidContextException extends Exception {
    public InvalidContextException(String message) {
        super(message);
    }
}
