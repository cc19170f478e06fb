package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Maps each container of an identity to the key chain item IDs of its certificate and of its
 * private key. SoftCertSecureSigner reads it from and writes it to the key chain.
 */
final class SoftCertIdentitiesMap
{
    static class KeyAndCertificateItemIDs
    {
        String[] certificateItemIDs;
        String[] keyItemIDs;
    }

    private static final String CERTIFICATE = "certificate\n";
    private static final String PRIVATE_KEY = "privateKey\n";

    // Item IDs under "certificate\n" or "privateKey\n" + identity name + "\n" + container ID
    private final Properties mItemIDs = new Properties();

    /**
     * @param serializedData data from getSerializedData; null gives an empty map
     */
    SoftCertIdentitiesMap(byte[] serializedData)
    {
        if (serializedData != null) {
            try {
                mItemIDs.load(new ByteArrayInputStream(serializedData));
            } catch (IOException | IllegalArgumentException e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "SoftCertIdentitiesMap: unreadable map: " + e.toString());
            }
        }
    }

    byte[] getSerializedData()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            mItemIDs.store(out, null);
        } catch (IOException e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "SoftCertIdentitiesMap: " + e.toString());
        }
        return out.toByteArray();
    }

    /**
     * Fills itemIDs with every certificate item ID and every private key item ID in the map
     */
    void getItemIDsForKeysAndCertificates(KeyAndCertificateItemIDs itemIDs)
    {
        List<String> certificateItemIDs = new ArrayList<>();
        List<String> keyItemIDs = new ArrayList<>();

        for (String name : mItemIDs.stringPropertyNames()) {
            if (name.startsWith(CERTIFICATE))
                certificateItemIDs.add(mItemIDs.getProperty(name));
            else if (name.startsWith(PRIVATE_KEY))
                keyItemIDs.add(mItemIDs.getProperty(name));
        }

        itemIDs.certificateItemIDs = certificateItemIDs.toArray(new String[0]);
        itemIDs.keyItemIDs = keyItemIDs.toArray(new String[0]);
    }

    void replaceCertificateItemIDForContainerIDIdentityName(String itemID, String containerID, String identityName)
    {
        mItemIDs.setProperty(CERTIFICATE + identityName + "\n" + containerID, itemID);
    }

    void replacePrivateKeyItemIDForContainerIDIdentityName(String itemID, String containerID, String identityName)
    {
        mItemIDs.setProperty(PRIVATE_KEY + identityName + "\n" + containerID, itemID);
    }
}
