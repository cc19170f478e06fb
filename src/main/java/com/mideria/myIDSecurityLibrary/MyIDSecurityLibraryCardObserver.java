package com.mideria.myIDSecurityLibrary;

/**
 * Told when a card becomes present or not present.
 */
public interface MyIDSecurityLibraryCardObserver {
    void cardPresent();
    void cardNotPresent();
}
