/*
 * Raised when the library refuses an operation for want of a licence.
 */
package com.mideria.myIDSecurityLibrary;

public class UnlicencedException extends Exception {
    public UnlicencedException(String message) {
        super(message);
    }
}
