/*
 * Checked exception thrown when no user PIN exists, carrying a fixed message.
 */
package com.mideria;

public final class PinNotSetException extends Exception
{
    public PinNotSetException()
    {
        super("User PIN has not been set (check a non-export provision has been performed)");
    }
}
