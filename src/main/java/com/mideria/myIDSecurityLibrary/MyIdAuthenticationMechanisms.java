package com.mideria.myIDSecurityLibrary;

/**
 * The ways the user may authenticate while signing, passed to the native layer as getValue.
 */
public enum MyIdAuthenticationMechanisms {
    /**
     * Both the fingerprint (2) and the keyboard PIN (1) of SecurityLibraryAuthenticationPreference.
     */
    BIO_WITH_PIN_FALLBACK(3);

    private final int intValue;

    MyIdAuthenticationMechanisms(int value) {this.intValue = value;}

    public int getValue() {return intValue;}
}
