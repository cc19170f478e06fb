package com.mideria.myIDSecurityLibrary;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the library's user settings as text in one file on the external storage.
 */
final class ExternalStorage
{
    private final File mFile = new File(Environment.getExternalStorageDirectory(), "myIDSecurityLibrary.dat");

    /**
     * @return the stored text, or null when there is none or it cannot be read
     */
    String readData()
    {
        try {
            return new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "ExternalStorage: cannot read " + mFile + ": " + e.toString());
            return null;
        }
    }

    /**
     * Replaces the stored text
     */
    void writeData(String data)
    {
        try {
            Files.write(mFile.toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "ExternalStorage: cannot write " + mFile + ": " + e.toString());
        }
    }
}
