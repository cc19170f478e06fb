package com.mideria.mcm;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.UUID;

/**
 * class CarrierIdProvider
 *
 * Provides the carrier ID, creating and storing one when none exists.
 */
public class CarrierIdProvider {
    private ContentResolver resolver;

    public CarrierIdProvider( ContentResolver ACarrierIdResolver )
    {
        resolver = ACarrierIdResolver;
    }

    private void writeNewCarrierId()
    {
        String id = generateUuid();
        HostJavaSecureKeystore.writeCarrierId(id);
    }

    private void persistCarrierId()
    {
        WorkflowProperties propsWorkflow = new WorkflowProperties();

        // The bellow will only be called if we have credentials, and there is no current CarrierId.
        String id = propsWorkflow.getCarrierId();

        // Fall-back order is the workflow property first, then the non-ANDROID_ID identifier when
        // the device is not known by ANDROID_ID, otherwise ANDROID_ID.
        if (id.isEmpty()) {
            if (!HostJavaSecureKeystore.isDeviceKnownByAndroidId()) {
                id = HostJavaSecureKeystore.getNonAndroidIdDeviceIdentifier();
            }
            else
            {
                id =  Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            }
        }

        HostJavaSecureKeystore.writeCarrierId(id);
    }

    private String readCarrierId()
    {
        return HostJavaSecureKeystore.getCarrierId();
    }

    private String generateUuid() // Generates a random UUID and converts the UUID to a string
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the stored ID. When it is null or empty, one is created and written, then read back
     * from the keystore. With credentials it comes from persistCarrierId, otherwise it is a random
     * UUID.
     */
    public String getCarrierId()
    {
        // retrieve
        String carrierId = readCarrierId();

        // if carrierid is missing, create a new one and retrieve that. See above.
        if (carrierId == null || carrierId.length() == 0)
        {
            if (HostJavaSecureKeystore.hasCredentials())
            {
                persistCarrierId();
            }
            else
            {
                writeNewCarrierId();
            }

            carrierId = readCarrierId();
        }
        return carrierId;
    }
}
