/*
 * Reports a PIN change outcome as one of four results.
 */
package com.mideria;

public interface ChangePinCallback
{
    void onResult(ChangePinResult result);

    public enum ChangePinResult
    {
        Success,
        Failure,
        PinLocked,
        UserAborted
    }
}
