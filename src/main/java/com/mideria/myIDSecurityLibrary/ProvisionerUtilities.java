/*
 * Chooses and records display names for software-certificate identities. getDisplayName first
 * looks up a name already stored for the private key in the container's internal names; failing
 * that, it takes the given message as a base and appends numbered suffixes until the name is
 * unique. writeToMaps stores the display name and key internal name in the user-specified
 * identities item, updates the identities map, and writes both back. Both methods read the same
 * fixed key chain item through the shared SoftCertFileKeyChain and build a SoftCertSecureSigner
 * over the application context.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

final class ProvisionerUtilities {

    // Returns a display name for a container, made unique against the existing certificate item IDs
    // and the internal names already stored for the container
    static String getDisplayName(Context androidApplicationContext, String identityName, String privateKeyIdString, String messageToBePostedToAddDisplayName, String containerId) {
        final SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        final SoftCertSecureSigner softcertSecureSigner = new SoftCertSecureSigner(null, androidApplicationContext);

        final SoftCertIdentitiesMap identitiesMap = softcertSecureSigner.createSoftCertIdentitiesMap();

        Map<String, String> internalNamesMap = null;
        String containerDisplayName = null;
        if (privateKeyIdString != null) {
            // This fixed item ID is the same one writeToMaps updates, so names written there are
            // found here.
            final byte[] specialKeyChainItem = softCertFileKeyChain.getKeyChainItemForID("sMmo3yz479yvk7iV7qIT");
            internalNamesMap = new UserSpecifiedIdentities(specialKeyChainItem).getKeyChainInternalNames(containerId);

            if (internalNamesMap != null) {
                // Stored names are keyed by the lowercased private key ID, so mixed-case input
                // still matches.
                containerDisplayName = internalNamesMap.get(privateKeyIdString.toLowerCase(Locale.ENGLISH));
            }
        }


        // With no stored name, or an empty one, a fresh name is built and made unique.
        if ((containerDisplayName == null) || (containerDisplayName.length() == 0)) {
            final SoftCertIdentitiesMap.KeyAndCertificateItemIDs keyAndCertificateItemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();
            identitiesMap.getItemIDsForKeysAndCertificates(keyAndCertificateItemIDs);

            containerDisplayName = messageToBePostedToAddDisplayName;
            // Suffixes start at 2, so the unsuffixed base counts as the first instance.
            int suffix = 2;
            String testName = identityName + containerDisplayName;
            boolean uniqueName;
            // For example, with identityName "Id" and base "Cert", an item ID "idcert" clashes, so
            // the name becomes "Cert (2)", testing "IdCert (2)" with suffix 3, and the loop
            // repeats.
            do {
                uniqueName = true;

                if (keyAndCertificateItemIDs.certificateItemIDs != null){
                    for (String itemID: keyAndCertificateItemIDs.certificateItemIDs) {
                        // We do not want to have certs with the same displayed name
                        if (itemID.equalsIgnoreCase(testName)) {
                            containerDisplayName = messageToBePostedToAddDisplayName + " (" + suffix + ")";

                            testName = identityName + containerDisplayName;
                            suffix ++;
                            uniqueName = false;
                            break;
                        }
                    }
                }

                // Runs only when no certificate ID clashed, and also avoids names already used as
                // internal names in this container.
                if (uniqueName && (internalNamesMap != null) && internalNamesMap.containsValue(containerDisplayName)) {
                    containerDisplayName = messageToBePostedToAddDisplayName + " (" + suffix + ")";
                    testName = identityName + containerDisplayName;
                    suffix ++;
                    uniqueName = false;
                }
            } while (!uniqueName);
        }
        return containerDisplayName;
    }

    // Write the new identity to an identities map
    static boolean writeToMaps(Context androidApplicationContext, String privateKeyUuid, String keyInternalName, String certificateItemIDString, String certificateString, String messageToBePostedToAddDisplayName) {
        // Stays true unless one of the two map writes fails.
        boolean result = true;

        // We need to write the key and certificate names to a map so that we can display them
        final SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        final SoftCertSecureSigner softcertSecureSigner = new SoftCertSecureSigner(null, androidApplicationContext);

        final SoftCertIdentitiesMap identitiesMap = softcertSecureSigner.createSoftCertIdentitiesMap();

        // We will also write the certificate identifiers to the "special", privately managed key chain so that we can display them
        boolean modifiedUserDefinedSettingsMap = true;
        if (privateKeyUuid != null)
        {
            final byte[] specialKeyChainItem = softCertFileKeyChain.getKeyChainItemForID("sMmo3yz479yvk7iV7qIT");
            final UserSpecifiedIdentities userSpecifiedIdentities = new UserSpecifiedIdentities(specialKeyChainItem);

            // The identity name is added only when absent, so repeat calls don't duplicate it.
            if (!userSpecifiedIdentities.identityNames().contains(messageToBePostedToAddDisplayName)) {
                userSpecifiedIdentities.addIdentity(messageToBePostedToAddDisplayName, true);
            }
            userSpecifiedIdentities.addKeyChainInternalName(messageToBePostedToAddDisplayName, privateKeyUuid, keyInternalName);
            modifiedUserDefinedSettingsMap = softcertSecureSigner.writeModifiedUserDefinedSettingsMap(softCertFileKeyChain, userSpecifiedIdentities);
        }

        identitiesMap.replaceCertificateItemIDForContainerIDIdentityName(certificateItemIDString, certificateString, messageToBePostedToAddDisplayName);
        identitiesMap.replacePrivateKeyItemIDForContainerIDIdentityName(certificateItemIDString, certificateString, messageToBePostedToAddDisplayName);

        // The identities map is written whatever the settings write returned, so one map may be
        // saved while the other is not.
        final boolean writeModifiedIdentityMapResult = softcertSecureSigner.writeModifiedIdentitiesMap(softCertFileKeyChain, identitiesMap);
        if (!modifiedUserDefinedSettingsMap || !writeModifiedIdentityMapResult) {
            result = false;
        }
        return result;
    }
}
