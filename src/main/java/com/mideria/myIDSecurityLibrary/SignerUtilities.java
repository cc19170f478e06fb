/*
 * Helpers for soft-cert signing. One tells from a store scheme or label prefix whether its
 * certificate data can be read. The other collects the key and certificate item IDs in a soft-cert
 * identities map that start with a given prefix.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class SignerUtilities
{
    /**
     * Returns false for labels starting with AWP, AWIFI, AKC or MI (case-sensitive) and true
     * otherwise; for example, MI01 gives false and XYZ gives true. A null argument throws
     * NullPointerException.
     */
    static boolean doesStoreSupportAccessibleCertificateData(String schemeOrLabel)
    {
        // Stores whose certificate data is not accessible are recognised by their prefix

        boolean supportsCertData = true;

        if (schemeOrLabel.startsWith("AWP"))
        {
            supportsCertData = false;
        }
        else if (schemeOrLabel.startsWith("AWIFI"))
        {
            supportsCertData = false;
        }
        else if (schemeOrLabel.startsWith("AKC"))
        {
            supportsCertData = false;
        }
        else if (schemeOrLabel.startsWith("MI"))
        {
            supportsCertData = false;
        }

        return supportsCertData;
    }

    /**
     * Fills keysAndCertData from a map built by a signer that has no identity source. If the map
     * is null, nothing is changed; otherwise certData is cleared, and the two ID arrays are
     * replaced only when both ID lists exist. For example, prefix AKC with IDs AKC1 and MI2 keeps
     * only AKC1.
     */
    static void readAllIdsForIdentityMapPrefix(Context context, SoftCertSecureSigner.KeyItemIDsAndCertData keysAndCertData, String prefix)
    {
        SoftCertSecureSigner softCertSecureSigner = new SoftCertSecureSigner(null, context);

        SoftCertIdentitiesMap identitiesMap = softCertSecureSigner.createSoftCertIdentitiesMap();

        if (identitiesMap == null)
        {
            return;
        }

        SoftCertIdentitiesMap.KeyAndCertificateItemIDs idsForKeysAndCerts = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();

        identitiesMap.getItemIDsForKeysAndCertificates(idsForKeysAndCerts);

        keysAndCertData.certData = null;

        if (idsForKeysAndCerts.certificateItemIDs != null && idsForKeysAndCerts.keyItemIDs != null)
        {
            List<String> certItemIds = new ArrayList<>();
            List<String> keyItemIds = new ArrayList<>();

            for (String certId : idsForKeysAndCerts.certificateItemIDs)
            {
                if (certId.startsWith(prefix))
                    certItemIds.add(certId);
            }

            keysAndCertData.certItemIDs = certItemIds.toArray(new String[certItemIds.size()]);

            for (String keyId : idsForKeysAndCerts.keyItemIDs)
            {
                if (keyId.startsWith(prefix))
                    keyItemIds.add(keyId);
            }

            keysAndCertData.keyItemIDs = keyItemIds.toArray(new String[keyItemIds.size()]);
        }
    }
}
