package com.mideria.myIDSecurityLibrary;

/**
 * Defines supported signing algorithms.
 */
public enum SigningAlgorithm
{
    /**
     * SHA256 digest, signature using PKCS#1.5, PKCS#7 formatted data.
     */
    SHA256_PKCS15_PKCS7(1),

    /**
     * Callers see the number passed here through getValue, not the ordinal, so reordering
     * constants leaves values unchanged.
     */
    PreSHA256_PKCS15_PKCS1(2);

    private int val;
    private SigningAlgorithm(int value)
    {
        val = value;
    }

    /**
     * Gets the integer value of the SigningAlgorithm.
     * @return The integer value.
     */
    public int getValue()
    {
        return val;
    }
}
