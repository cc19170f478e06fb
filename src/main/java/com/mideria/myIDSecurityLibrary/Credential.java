package com.mideria.myIDSecurityLibrary;

import java.text.DateFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mideria.util.HexUtils;

/**
 * A certificate held in a keystore, as the certificate screens show it. CredentialNotify finds
 * the credentials and announces each by its id, the hex thumbprint of its certificate.
 */
public final class Credential
{
    /**
     * What a credential is wanted for. The native calls take a set as the bit mask of get.
     */
    public enum DesiredCredential
    {
        SIGN(1),
        ENCRYPT(2),
        CLIENT_AUTH(4),
        ALL(7);

        private final int intValue;

        DesiredCredential(int value) {this.intValue = value;}

        public static int get(EnumSet<DesiredCredential> desired)
        {
            int mask = 0;
            for (DesiredCredential d : desired)
                mask |= d.intValue;
            return mask;
        }
    }

    public byte[] certificate;
    public String serial;
    // The name the user gave the certificate, or the default name when there is none
    public String userDefinedName;
    public String defaultUserDefinedName;
    public String deviceName;
    public String deviceID;
    // Position in the keystore's enumeration
    public int sort;

    // Serial number, subject, issuer and expiry date
    private String[] properties;

    // The credentials CredentialNotify last found, by id
    static final Map<String, Credential> known = new ConcurrentHashMap<>();

    /**
     * @param userNames the user-defined names of deviceID, by lower-case serial number; may be null
     */
    Credential(MyIDSecurityLibrary.CertificateData data, int sort, String deviceID, String deviceName, Map<String, String> userNames)
    {
        this.certificate = data.certificate;
        this.serial = HexUtils.toHexString(data.serialNumber).toString();
        this.defaultUserDefinedName = data.displayName;
        String userName = (userNames != null) ? userNames.get(serial.toLowerCase(Locale.ENGLISH)) : null;
        this.userDefinedName = (userName != null && !userName.isEmpty()) ? userName : data.displayName;
        this.deviceName = deviceName;
        this.deviceID = deviceID;
        this.sort = sort;
        this.properties = new String[] { serial, data.subject, data.issuer,
                (data.validTo != null) ? DateFormat.getDateInstance().format(data.validTo) : "" };
    }

    /**
     * @return the credential with this id, or null when the last enumeration did not find it.
     *         The enumerated certificate data carries no key usage, so every credential found
     *         is returned whatever is desired.
     */
    public static Credential Get(String credentialId, EnumSet<DesiredCredential> desired)
    {
        return known.get(credentialId);
    }

    /**
     * @return one String[] (serial number, subject, issuer, expiry date) for a known credential,
     *         none for an unknown one
     */
    public static Object[] GetCertificateProperties(String credentialId)
    {
        Credential credential = known.get(credentialId);
        return (credential != null) ? new Object[] { credential.properties } : new Object[0];
    }
}
