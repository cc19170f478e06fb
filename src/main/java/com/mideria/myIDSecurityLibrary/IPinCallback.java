package com.mideria.myIDSecurityLibrary;

/**
 * Asked on the main thread for the user's PIN, which it hands back through pinReturn.setResult.
 */
public interface IPinCallback {
    void provideUserPin(IReturnUserPin pinReturn);
}
