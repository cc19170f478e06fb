/*
 * Contract for loggers: plain and secret writes, log file deletion, level and output flags.
 */
package com.mideria.se;

public interface SecureElementLogger {
    public int getLevel();

    public void writeLog(Object... objects);

    public void writeSecretLog(Object... objects);

    public boolean deleteLogFile();

    public boolean isConsoleEnabled();

    public boolean isFileEnabled();
}
