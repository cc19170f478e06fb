package com.mideria.myIDSecurityLibrary;

/**
 * What to sign with: the container and identity holding the key, the algorithm, and the data
 * shown to the user.
 */
public class MyIdSigningParameters {
    public String container;
    public String identity;
    public SigningAlgorithm algorithm;
    public byte[] authData;
}
