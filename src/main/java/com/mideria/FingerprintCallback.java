/*
 * Reports the outcome of enabling fingerprint use through onResult, as one of seven enum results.
 */
package com.mideria;

public interface FingerprintCallback
{
    void onResult(FingerprintResult result);

    public enum FingerprintResult
    {
        FingerprintEnabled,
        UserAborted,
        PinLocked,
        FingerprintNotEnabled,
        NoCredentialsPresent,
        FingerprintConditionsNotMet,
        ConflictsWithPolicy
    }
}
