/*
 * Logs secure-element messages by appending lines to a file in the app's external files directory.
 * Whether file and secret logging run is read once from boolean resources at construction.
 * writeSecretLog goes through writeLog, so secret messages reach the file only when both flags are
 * set. When file logging is on, each write also passes the objects to Logger, then appends them as
 * one space-separated line, with byte arrays as hex and null as "null". The level is fixed at
 * debug, and console output always reports enabled.
 */
package com.mideria.se;

import android.content.Context;

import com.mideria.mcm.HostLog;
import com.mideria.mcm.R;
import com.mideria.util.HexUtils;
import com.mideria.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger implements  SecureElementLogger {
    private final boolean consoleEnabled = true;
    private final boolean verboseEnabled = true;
    private final String logFileName = "mcmlog.txt";
    private final HostLog.LogLevel level = HostLog.LogLevel.debug;
    private boolean fileLoggingEnabled = false;
    private boolean secretLoggingEnabled = false;
    private File logDirectory;

    public FileLogger(Context context){
        Context applicationContext = context.getApplicationContext();
        // File and secret logging are switched by boolean resources, not in code.
        fileLoggingEnabled = applicationContext.getResources().getBoolean(R.bool.log_file);
        secretLoggingEnabled = applicationContext.getResources().getBoolean(R.bool.log_secret);
        logDirectory = applicationContext.getExternalFilesDir(null);
        if(logDirectory != null){
            Logger.log("External Storage directory: " + logDirectory.getAbsolutePath());
        } else {
            Logger.error("Failed to get External Storage directory");
        }
    }

    @Override
    public void writeLog(Object... objects){
        if(fileLoggingEnabled){
            Logger.log(objects);
            File f = new File(logDirectory, logFileName);
            if(!f.exists()){
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Append mode adds to the existing file instead of truncating it, so lines build
                // up across calls until deleteLogFile removes the file.
                BufferedWriter bWriter = new BufferedWriter(new FileWriter(f,true));
                for(Object o : objects){
                    // The default stays only for null entries; other objects replace it below.
                    String s = "null";
                    if(o instanceof byte[]){
                        byte[] oBytes = (byte[])o;
                        s = HexUtils.toHexString(oBytes).toString();
                    } else if(o != null){
                        s = o.toString();
                    }
                    bWriter.append(s);
                    // space between objects
                    bWriter.append(" ");
                }
                bWriter.newLine();
                // The writer is opened and closed on every call, so each line is flushed to the
                // file before writeLog returns.
                bWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void writeSecretLog(Object... objects) {
        if(secretLoggingEnabled){
            writeLog(objects);
        }
    }

    @Override
    public boolean deleteLogFile(){
        // With file logging off, this returns false even if a log file is left from before.
        if(fileLoggingEnabled){
            File f  = new File(logDirectory, logFileName);
            if(f.exists()){
                return f.delete();
            }
        }
        return false;
    }

    @Override
    public int getLevel(){
        // Returns the position of debug within HostLog.LogLevel, not a value taken from resources.
        return level.ordinal();
    }

    @Override
    public boolean isConsoleEnabled(){
        return true;
    }

    @Override
    public boolean isFileEnabled(){
        return fileLoggingEnabled;
    }

}
