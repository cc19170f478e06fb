package com.mideria.myIDSecurityLibrary;

/**
 * Settings the user makes for the certificates, kept through UserSpecifiedIdentities.
 */
public class AndroidUserSettings
{
    /**
     * Stores the name the user gave the certificate with this serial number in the keystore
     * deviceId; Credential shows it in place of the default name unless it is empty.
     */
    public void SetUserDefinedName(String deviceId, String serial, String name)
    {
        UserSpecifiedIdentities userSpecifiedIdentities = new UserSpecifiedIdentities();
        userSpecifiedIdentities.addUserSpecifiedName(deviceId, serial, name);
        userSpecifiedIdentities.write();
    }
}
