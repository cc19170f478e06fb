package com.mideria.myIDSecurityLibrary;

/**
 * The result of a successful signData: the signature, the signing certificate and its container.
 */
public class MyIdSignDataResponse {
    public byte[] signedData;
    public byte[] certificateData;
    public String containerName;
}
