/*
 * Carries request details to a SigningPermission, which may fill in the PIN callback and permitted
 * authentication.
 */
package com.mideria.signing;

import com.mideria.myIDSecurityLibrary.IPinCallback;
import com.mideria.myIDSecurityLibrary.MyIdAuthenticationMechanisms;

public class SigningRequest {

    public byte[] authData;
    public String prompt;
    public IPinCallback pinCallback;
    public MyIdAuthenticationMechanisms permittedAuthentication;

}
