/*
 * Turns on debug features when a text file in the external storage root contains marker tokens
 * such as ${log} or ${menu}. Each flag check rereads the whole file through readDebugFile and
 * tests for its token by plain substring search. No result is cached, so a change to the file
 * takes effect on the next call.
 */
package com.mideria.cache;

import android.os.Debug;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import com.mideria.util.Logger;
import com.mideria.util.StringUtils;

public class DebugFlags
{
    public static boolean isLogEnabled()
    {
        String debugFileContent = readDebugFile();
        if (StringUtils.isNotBlank(debugFileContent) && debugFileContent.contains("${log}"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isMenuEnabled()
    {
        // allow the menu to be always present if we detect the debugger
        if (Debug.isDebuggerConnected())
        {
            return true;
        }
        // With a debugger attached the file is never read; otherwise the ${menu} token decides.
        String debugFileContent = readDebugFile();
        return StringUtils.isNotBlank(debugFileContent) && debugFileContent.contains("${menu}");
    }

    public static boolean isSdEnabled()
    {
        String debugFileContent = readDebugFile();

        return StringUtils.isNotBlank(debugFileContent) && debugFileContent.contains("${sd}");

    }

    public static boolean isCardDeleteEnabled()
    {
        String debugFileContent = readDebugFile();

        return StringUtils.isNotBlank(debugFileContent) && debugFileContent.contains("${card_delete}");

    }

    public static boolean isListEnabled()
    {
        String debugFileContent = readDebugFile();

        return StringUtils.isNotBlank(debugFileContent) && debugFileContent.contains("${list}");

    }

    /*for this method read the specified java io file for the debug enabler
     * */
    public static String readDebugFile()
    {
        StringBuilder debugBuffer = new StringBuilder();
        File sdcard = Environment.getExternalStorageDirectory();

        try
        {
            File file = new File(sdcard, "dev_mideria_mode.txt");
            if (file.exists())
            {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                // Lines are joined with no separator, so the token tests see one continuous
                // string.
                while ((line = br.readLine()) != null)
                {
                    debugBuffer.append(line);
                }
                br.close();
            }
        }
        catch (IOException e)
        {
            // On a read failure the text gathered so far is still returned. A missing file gives
            // an empty string, which every flag treats as off.
            Logger.error("Error reading debug file", e.getMessage());
        }

        return debugBuffer.toString();
    }
}
