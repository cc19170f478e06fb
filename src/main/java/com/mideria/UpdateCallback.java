/*
 * Reports the outcome of an update attempt through onResult as one of six results.
 */
package com.mideria;

public interface UpdateCallback
{
    void onResult(UpdateResult result);

    public enum UpdateResult
    {
        NoCredentialsInstalled,
        NoUpdatesAvailable,
        UserAborted,
        Success,
        Error,
        PinLocked
    }
}
