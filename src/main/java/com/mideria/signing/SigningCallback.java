/*
 * Receives a signing outcome: signed bytes, certificate, container name and any error.
 */
package com.mideria.signing;

public interface SigningCallback {
    public void onSigningComplete(byte[] signedData, byte[] certificateData, String containerName, Exception error);
}
