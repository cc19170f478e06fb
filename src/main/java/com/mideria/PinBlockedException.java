/*
 * Checked exception signalling a blocked PIN, with a public, initially empty detail string.
 */
package com.mideria;

@SuppressWarnings("UnusedDeclaration")
public final class PinBlockedException extends Exception
{
    public String detail = "";

    public PinBlockedException()
    {
        super("PIN Blocked");
    }
}
