/*
 * Lets a caller approve or refuse a signing request before signing starts.
 */
package com.mideria.signing;

public interface SigningPermission {
    public boolean permit(SigningRequest request);
}
