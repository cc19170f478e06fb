/*
 * Forwards log text to a SecureElementLogger kept in a static field, writing only while file
 * logging is enabled.
 */
package com.mideria.mcm;

import com.mideria.se.SecureElementLogger;

public class HostLog {
    private static SecureElementLogger theLog;
    public enum LogLevel {
        fatal,
        error,
        warning,
        info,
        debug,       
        verbose;
    }

    public final native boolean init(int level);

    public HostLog(HostThread theHost, SecureElementLogger theLog) {
        // Static assignment, so each new HostLog replaces the logger used by all existing
        // instances; theHost is not stored.
        HostLog.theLog = theLog;
    }

  
    public void log(String message) {
        if (theLog.isFileEnabled()) {
            theLog.writeLog(message);
        }
    }

    public void log(Object ... messages) {
        if (theLog.isFileEnabled()) {
            theLog.writeLog(messages);
        }
    }

}
