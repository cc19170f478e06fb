package com.mideria.myIDSecurityLibrary;

/**
 * How to ask the user for the PIN while signing.
 */
public class MyIdAuthenticationParameters {
    public String prompt;
    public String cancelText;
    public IPinCallback pinCallback;
    public MyIdAuthenticationMechanisms permittedAuthentication;
}
