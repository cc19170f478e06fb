package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * A key chain support class as used by the SoftCert identity source. Allows creation of file based
 * key chain items that may be later retrieved
 */
final class SoftCertFileKeyChain
{
    /**
     * Always ends with '/', so item IDs are appended directly to form file paths.
     */
    private String mKeyChainRootPath;
    /**
     * Shared by all instances; until setApplicationContext is called, getSoftCertFileKeyChain
     * returns null.
     */
    private static Context mApplicationContext;

    private SoftCertFileKeyChain(String rootPath) {
        mKeyChainRootPath = rootPath;
    }

    /**
     * The item ID is the file name under the root path. A null or empty ID gives null, after
     * logging.
     */
    private File getFileForID(String itemID) {
        File file = null;

        if (itemID != null && !itemID.isEmpty()) {
            file = new File(mKeyChainRootPath + itemID);
        } else {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "SoftCertFileKeyChain: Item ID is empty");
        }

        return file;
    }

    /**
     * Sets the context used for accessing internal storage
     * @param context The context to use for accessing internal storage
     */
    public static void setApplicationContext(Context context)
    {
        mApplicationContext = context;
    }

    /**
     * Get the KeyChain object through which items may be created and retrieved
     * @return the KeyChain object
     */
    public static SoftCertFileKeyChain getSoftCertFileKeyChain()
    {
        if (mApplicationContext == null) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getSoftCertFileKeyChain: Application context is null");
            return null;
        }

        // Appends a separator only when missing: "/x/files" becomes "/x/files/", while "/x/files/"
        // is unchanged.
        StringBuilder builder = new StringBuilder(mApplicationContext.getFilesDir().getPath());
        int last = builder.length() - 1;

        if (builder.charAt(last) != '/') {
            builder.append('/');
        }

        // A new instance is returned each call. Instances hold only the root path, so they are
        // interchangeable.
        return new SoftCertFileKeyChain(builder.toString());
    }

    /**
     * Create a new KeyChain item with associated data, an unique ID will be created for later
     * retrieval
     * @param itemData the data to add to the KeyChain (it will be base64 encoded)
     * @return The item ID for the newly added KeyChain item
     */
    public String createKeyChainItemForData(byte[] itemData)
    {
        if (itemData == null || itemData.length == 0) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "No item data to add");
            return null;
        }

        // Random UUID string, for example 36 characters with hyphens. If an item with that ID
        // already exists, creation fails and null is returned.
        String itemID = UUID.randomUUID().toString();

        return createKeyChainItemForID(itemID, itemData) ? itemID : null;
    }

    /**
     * Create a new KeyChain item with associated data and an unique ID
     * @param uniqueItemID the unique item ID to associate with the data so it may be later retrieved
     * @param data the data to add to the KeyChain (it will be base64 encoded)
     */
    public Boolean createKeyChainItemForID(String uniqueItemID, byte[] data)
    {
        // data must be non-null; unlike createKeyChainItemForData, this method does not check for
        // null.
        if (data.length == 0) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "createKeyChainItemForIDWithItemData: Item data is empty");
            return false;
        }

        File file = getFileForID(uniqueItemID);

        if (file != null)
        {
            // Existing items are never overwritten here; updateKeyChainItemForID deletes first.
            if (file.exists()) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "createKeyChainItemForIDWithItemData: Item already exists");
                return false;
            }

            // Base64.DEFAULT ends lines with newlines. For example, 5 bytes encode to 8 characters
            // plus a trailing newline.
            String base64Data = Base64.encodeToString(data, Base64.DEFAULT);

            try {
                // openFileOutput writes into getFilesDir, the same directory getFileForID checks.
                // MODE_PRIVATE limits access to this application.
                FileOutputStream fileOutputStream = mApplicationContext.openFileOutput(uniqueItemID, Context.MODE_PRIVATE);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
                outputStreamWriter.write(base64Data);
                outputStreamWriter.close();
            } catch (IOException e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "createKeyChainItemForIDWithItemData: Failed to write key chain item");
                return false;
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Delete the KeyChain item associated with the provided itemID
     * @param itemID the item ID to use to uniquely identify the KeyChain item
     * @return true if the item was deleted
     */
    public Boolean deleteKeyChainItemForID(String itemID)
    {
        Boolean success = false;

        File file = getFileForID(itemID);

        if (file != null)
        {
            // Returns false if the file did not exist or could not be removed.
            success = file.delete();
        }

        return success;
    }

    /**
     * Get the data for the KeyChain item associated with the provided itemID
     * @param itemID the item ID to use to uniquely identify the KeyChain item
     * @return the item data for the KeyChain item
     */
    public byte[] getKeyChainItemForID(String itemID)
    {
        File file = getFileForID(itemID);

        if (file == null) {
            return null;
        }

        InputStream inputStream;
        InputStreamReader inputStreamReader;

        try {
            inputStream = mApplicationContext.openFileInput(itemID);
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getKeyChainItemForID: Failed to open key chain item to read");
            return null;
        }

        StringBuilder content = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        try {
            String line;

            // readLine drops the line breaks that Base64.DEFAULT inserted, leaving a continuous
            // Base64 string to decode.
            while ((line = bufferedReader.readLine()) != null) { content.append(line); }
        } catch (IOException e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getKeyChainItemForID: Failed to read key chain item");
            content = null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "getKeyChainItemForID: Failed to close reader");
                content = null;
            }
        }

        try {
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getKeyChainItemForID: Failed to close reader (2)");
            content = null;
        }

        // Any read or close failure, or an empty file, yields null.
        if (content == null || content.length() == 0) {
            return null;
        }

        byte[] data = null;

        try {
            // Malformed Base64 is logged and yields null.
            data = Base64.decode(content.toString(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getKeyChainItemForID: Illegal Base64 encoding");
        }

        return data;
    }

    /**
     * Determines if a KeyChain item already exists for the provided itemID
     * @param itemID the item ID to use to uniquely identify the KeyChain item
     * @return the result of the existence check
     */
    public Boolean hasKeyChainItemForID(String itemID)
    {
        Boolean result = false;

        File file = getFileForID(itemID);

        if (file != null)
        {
            result = file.exists();
        }

        return result;
    }

    /**
     * Update an existing KeyChain item, the previous data will be deleted and the provided new data
     * will be added in its place
     * @param itemID the item ID to use to uniquely identify the KeyChain item
     * @param data the new data for the KeyChain item
     * @return true if the item was updated
     */
    public boolean updateKeyChainItemForID(String itemID, byte[] data)
    {
        // The old item is deleted before the new one is written. If writing then fails, the item
        // no longer exists and false is returned. A missing item is simply created.
        if (hasKeyChainItemForID(itemID))
        {
            if (!deleteKeyChainItemForID(itemID))
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "updateKeyChainItemForID: Failed to delete previous data");
                return false;
            }
        }

        return createKeyChainItemForID(itemID, data);
    }
}
