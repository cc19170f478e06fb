package com.mideria;

public interface ExportCallback
{

    void onResult(ExportResult result);

    public enum ExportResult
    {
        /// Export completed.
        Success,
        /// Export failed.
        Error,
        /// User left journey before export complete.
        UserAborted
    }
}
