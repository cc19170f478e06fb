package com.mideria.myIDSecurityLibrary;

/**
 * Receives the outcome of MyIDSecurityLibrary.signData.
 */
public interface ISigningResult {
    void signingError(Exception error);
    void signingSuccess(MyIdSignDataResponse response);
}
