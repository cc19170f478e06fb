package com.mideria.myIDSecurityLibrary;

/**
 * Takes the PIN that an IPinCallback collected, and tells it how the request stands.
 */
public interface IReturnUserPin {
    Integer attemptsRemaining();
    boolean isFirstAttempt();
    void setResult(String userPin);
}
