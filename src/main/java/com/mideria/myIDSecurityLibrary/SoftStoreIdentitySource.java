package com.mideria.myIDSecurityLibrary;

/**
 * The software keystore as an identity source. Its keys sit in the key chain, not on a card, so
 * it keeps the plain answers of IdentitySource.
 */
class SoftStoreIdentitySource extends IdentitySource
{
    @Override
    public String getName() {
        return "SoftStore";
    }
}
