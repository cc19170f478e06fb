package com.mideria.myIDSecurityLibrary;

import android.content.Context;

import com.mideria.mcm.HostJavaSecureKeystore;

/**
 * The signer of the software keystore: keeps its identities map and user-defined settings in the
 * key chain, and reports the PIN attempts that the keystore has left.
 */
final class SoftCertSecureSigner
{
    // Key chain items holding the identities map and the user-defined settings
    private static final String IDENTITIES_MAP_ITEM_ID = "SoftCertIdentitiesMap";
    private static final String USER_DEFINED_SETTINGS_ITEM_ID = "sMmo3yz479yvk7iV7qIT";

    // Key and certificate item IDs of one identity, and the data of its certificates
    static class KeyItemIDsAndCertData
    {
        String[] certItemIDs;
        String[] keyItemIDs;
        byte[][] certData;
    }

    /**
     * @param identitySource the source it signs for; the key chain holds the software keystore's items
     * @param context the context whose internal storage holds the key chain
     */
    SoftCertSecureSigner(IdentitySource identitySource, Context context)
    {
        if (context != null) {
            SoftCertFileKeyChain.setApplicationContext(context);
        }
    }

    /**
     * @return the identities map stored in the key chain (empty when none is stored yet), or null
     *         when the key chain cannot be reached
     */
    SoftCertIdentitiesMap createSoftCertIdentitiesMap()
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();

        if (keyChain == null) {
            return null;
        }

        return new SoftCertIdentitiesMap(keyChain.getKeyChainItemForID(IDENTITIES_MAP_ITEM_ID));
    }

    boolean writeModifiedIdentitiesMap(SoftCertFileKeyChain keyChain, SoftCertIdentitiesMap identitiesMap)
    {
        return keyChain.updateKeyChainItemForID(IDENTITIES_MAP_ITEM_ID, identitiesMap.getSerializedData());
    }

    boolean writeModifiedUserDefinedSettingsMap(SoftCertFileKeyChain keyChain, UserSpecifiedIdentities userSpecifiedIdentities)
    {
        byte[] serializedData = userSpecifiedIdentities.getSerializedData();

        return (serializedData != null) && keyChain.updateKeyChainItemForID(USER_DEFINED_SETTINGS_ITEM_ID, serializedData);
    }

    /**
     * @return the PIN attempts left, as a decimal string
     */
    String remainingAttempts()
    {
        return HostJavaSecureKeystore.remainingAttempts();
    }
}
