package com.mideria;

public interface ProvisionCallback
{
    void onResult(ProvisionResult result);

    public enum ProvisionResult
    {
        /// Provision complete.
        Success,
        /// Provision failed.
        Error,
        /// User left journey before provision complete.
        UserAborted
    }

}
