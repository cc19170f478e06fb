package com.mideria.myIDSecurityLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.webkit.ClientCertRequest;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
* A singleton class to provide access to the functionality of the MyID Security Library, which allows
* mobile apps to perform PKI operations (signing, encryption/decryption) using certificates held in an identity source
* such as a software keystore, a UICC or a smart card reader connected to the device running the app.
* <p>
* Most of the operations must be called from a background worker thread.
*/

public final class MyIDSecurityLibrary {
    // Instantiating MyIDSecurityLibrary is private in order to preserve the singleton-ness of the class.
    private MyIDSecurityLibrary(Context externalContext, Context applicationContext) {
        // If this is the first instantiation of MyIDSecurity library, then perform initializations
        securityLibraryOnStart(externalContext, applicationContext);
    }
    // The Id security library needs to load the application native library first
    // This will try and load the application native library first, if that fails then it
    // loads the internal native library.
    static {
        // The app's own native library is tried first, and the bundled one loads only if that
        // fails. All native methods below bind to whichever library loaded. If the second load
        // also fails, its UnsatisfiedLinkError escapes and the class cannot initialize.
        try {
            System.loadLibrary("MCMAppNativeLibrary");
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary("MyIDSecurityLibrary");
        }
    }
    // A simple way to ensure that the methods of the library are not being accessed from the UI/main thread.
    private void backgroundThreadCheck() throws NotRunningOnBackgroundThreadException {
        // Only the main looper's thread is rejected. Any other thread passes, including one that
        // has no looper.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "Security Library is not running on a background worker thread");
            throw new NotRunningOnBackgroundThreadException("Security Library is not running on a background worker thread");
        }
    }

    // Called from the native layer when a card is inserted or removed; notifies the registered observer.
    private static void cardStateChange(boolean cardInserted) {
        // The lock covers only the read of the instance and its observer. It is released before
        // the task starts, so the observer callback never runs under it. destroyLibrary takes the
        // same lock to clear the instance.
        _observerLock.lock();
        if (_libraryInstance != null && _libraryInstance._observer != null) {
            final MyIDSecurityLibraryCardObserver observer = _libraryInstance._observer;
            _observerLock.unlock();
            // The observer is called on an AsyncTask worker, not on the native caller's thread.
            // execute() uses AsyncTask's shared serial executor, so notifications arrive in order,
            // queued behind any other serial tasks.
            new CardStateChangeTask().execute(cardInserted, observer);
        } else {
            _observerLock.unlock();
        }
    }

    /**
     * Only an Activity is accepted. An Application or Service context throws here, before any
     * library state is created.
     */
    private static void checkContextType(Context context) throws InvalidContextException {
        if (!(context instanceof Activity)) {
            MyIDSecurityLibraryPrivate.log(
                    Log.ERROR,
                    "MyID Security Library requires an Activity but a different context type was passed in: " + context.toString());
            throw new InvalidContextException(
                    "MyID Security Library requires an Activity but a different context type was passed in");
        }
    }

    /**
     * No observer is passed. If an instance already exists, its current observer is left
     * unchanged.
     */
    private static MyIDSecurityLibrary createLibrary(Context externalContext, Context applicationContext) {
        return createLibrary(externalContext, applicationContext, null);
    }

    private static MyIDSecurityLibrary createLibrary(
            Context externalContext,
                                                     Context applicationContext,
                                                     MyIDSecurityLibraryCardObserver observer) {
        // Double-checked creation. Because the field is volatile, the unsynchronized fast path
        // sees a fully built instance. The observer is assigned only when the first check found no
        // instance, so a repeat onStart on a live instance returns it with its original observer
        // and contexts.
        if (_libraryInstance == null) {
            // This is the same monitor that the static synchronized native methods hold, so
            // creation waits for any native operation already in progress.
            synchronized (MyIDSecurityLibrary.class) {
                if (_libraryInstance == null) {
                    _libraryInstance = new MyIDSecurityLibrary(externalContext, applicationContext);
                }
                _libraryInstance._observer = observer;
            }
        }
        return _libraryInstance;
    }
    /**
     * The native stop runs first, then the singleton is cleared. Clearing happens under the class
     * monitor and the observer lock together, so cardStateChange cannot read a half-cleared
     * instance. The next onStart builds a fresh instance and runs the native start again.
     */
    private void destroyLibrary() {
        securityLibraryOnStop();
        synchronized (MyIDSecurityLibrary.class) {
            if (_libraryInstance != null) {
                _observerLock.lock();
                _libraryInstance = null;
                _observerLock.unlock();
            }
        }
    }



    public static MyIDSecurityLibrary onStart(Context externalContext)
            throws PackageManager.NameNotFoundException, InvalidContextException {
        // The caller's own package supplies the application context.
        return onStart(externalContext, externalContext.getPackageName());
    }

    public static MyIDSecurityLibrary onStart(Context externalContext, MyIDSecurityLibraryCardObserver observer)
            throws PackageManager.NameNotFoundException, InvalidContextException {

        return onStart(externalContext, observer, externalContext.getPackageName());
    }

    /**
     * The context type is checked before createPackageContext. A wrong context type therefore
     * fails first; an unknown packageName then throws NameNotFoundException.
     */
    public static MyIDSecurityLibrary onStart(Context externalContext, MyIDSecurityLibraryCardObserver observer, String packageName)
            throws PackageManager.NameNotFoundException, InvalidContextException {
        checkContextType(externalContext);

                    return createLibrary(
                            externalContext,
                        externalContext.createPackageContext(packageName, 0),
                            observer);
                }


    public static MyIDSecurityLibrary onStart(Context externalContext, String packageName)
            throws PackageManager.NameNotFoundException, InvalidContextException {
        checkContextType(externalContext);

                    return createLibrary(
                            externalContext,
                            externalContext.createPackageContext(packageName, 0));
                }

    /**
     * Guards reads of _libraryInstance._observer in cardStateChange against destroyLibrary
     * clearing the instance.
     */
    private static Lock _observerLock = new ReentrantLock();

    // The single instance of the library
    private static volatile MyIDSecurityLibrary _libraryInstance;

    // Observer notified when a card becomes present or not present
    public MyIDSecurityLibraryCardObserver _observer;

       /**
     * Used by the app to specify the user authentication type it would like to use
     * @param newUserAuthenticationPreference
     *            SecurityLibraryAuthenticationPreference - can be 'undefined', 'keyboardPin' or 'fingerprint'
     */
    public void authenticationType(
        SecurityLibraryAuthenticationPreference newUserAuthenticationPreference) {
        securityLibraryAuthenticationTypePreference(newUserAuthenticationPreference.getValue());
    }

    /**
     * Decrypts the given cipher data.
     * @param cipherData
     *            {@link byte[]} - the data to be decrypted.
     * @return 
     *            {@link byte[]} - the decrypted data.
     * @throws NotRunningOnBackgroundThreadException 
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    public byte[] decryptData(byte[] cipherData)
            throws NotRunningOnBackgroundThreadException {
        // The check comes before the native call, so a main-thread call never reaches the native
        // layer.
        backgroundThreadCheck();
        return securityLibraryDecryptData(cipherData);
    }

    /**
     * Decrypts the given cipher mail mime text.
     * @param cipherMime
     *            {@link String} - the mime text to be decrypted.
     * @return 
     *            {@link String} - the decrypted mime text.
     * @throws NotRunningOnBackgroundThreadException 
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    public String decryptMail(String cipherMime)
        throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        return securityLibraryDecryptMail(cipherMime);
    }

    /**
     * Encrypts the given data using the cardholder's encryption credential.
     * @param plaintext
     *            byte[] - the cleartext to be encrypted.
     * @return
     *            byte[] - the encrypted data.
     * @throws NotRunningOnBackgroundThreadException
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    private static synchronized native byte[] securityLibraryEncryptData(byte[] plaintext, int desiredCredential);

    public byte[] encryptData(byte[] plaintext) throws  NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();

        // Selects the encryption credential. The set is turned into the int form that the native
        // call takes.
        int desiredCredential = Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.ENCRYPT));

        return securityLibraryEncryptData(plaintext, desiredCredential);
    }

    /**
     * Encrypts the given data with the passed in certificate
     * @param plaintext
     *            byte[] - the cleartext to be encrypted.
     * @param certificate
     *            byte[] - the x509 based certificate
     * @return 
     *            {@link byte[]} - the encrypted data; null if either argument is null or empty.
     * @throws NotRunningOnBackgroundThreadException 
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    private static synchronized native byte[] securityLibraryEncryptDataWithCertifcate(byte[] plaintext, byte[] certificate);

    public byte[] encryptDataWithCertificate(byte[] plaintext, byte[] certificate)
        throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        // Null or empty input returns null without a native call. The thread check still runs
        // first, so a main-thread call throws even with empty input.
        if(plaintext==null || plaintext.length==0 || certificate==null || certificate.length==0) return null;
        return securityLibraryEncryptDataWithCertifcate(plaintext, certificate);
    }

    /**
     * Encrypts the given plaintext mail mime text.
     * @param plainMime
     *            {@link String} - the mime text to be encrypted.
     * @return
     *            {@link String} - the encrypted mime text.
     * @throws NotRunningOnBackgroundThreadException
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    public String encryptMail(String plainMime)
        throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        return securityLibraryEncryptMail(plainMime);
    }

    /**
     * Enumerate all available certificates.
     * @return
     *          {@link CertificateData[]} - the enumerated certificates
     * @throws NotRunningOnBackgroundThreadException
     *          If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *          lead to a poorly performing application.
     */
    private static synchronized native CertificateData[] securityLibraryEnumerateCertificates();

    public CertificateData[] enumerateCertificates() throws  NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        return securityLibraryEnumerateCertificates();
    }

    /**
     * Unlike most native calls here, this one is not declared synchronized, so it does not wait on
     * the class monitor.
     */
    private static native Object securityLibraryGetClientCredentialFromMideriaKeyStore(int desiredCredential);

    /**
     * Gets a client certificate chain and private key for a cardholder's client auth certificate and key.
     * @param request - the client cert request from a WebView client
     * @return
     *            {@link ClientCredentialData} - the client credential data
     * @throws NotRunningOnBackgroundThreadException
     *          If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *          lead to a poorly performing application.
     */
    public ClientCredentialData getClientCredential(ClientCertRequest request) throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();

        int desiredCredential = Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.CLIENT_AUTH));

        // A null result passes through the cast. Any other returned type throws
        // ClassCastException.
        return (ClientCredentialData)securityLibraryGetClientCredentialFromMideriaKeyStore(desiredCredential);
    }

    private static native Object securityLibraryGetClientCredentialFromMideriaKeystoreWithThumbprint(byte[] thumbprint);

    /**
     * Gets a client certificate chain and private key for a cardholder's client auth cert and key from the given thumbprint.
     * @param request - the client cert request from a WebView client
     * @param thumbprint - the thumbprint of the client authentication certificate to use
     * @return
     *            {@link ClientCredentialData} - the client credential data
     * @throws NotRunningOnBackgroundThreadException
     *          If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *          lead to a poorly performing application.
     */
    public ClientCredentialData getClientCredentialWithThumbprint(ClientCertRequest request, byte[] thumbprint)
            throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();

        return (ClientCredentialData)securityLibraryGetClientCredentialFromMideriaKeystoreWithThumbprint(thumbprint);
    }

    /**
     * Used by the app to specify the identity source it would like to use
     * @param newIdentitySourcePreference
     *            SecurityLibraryIdentitySourcePreference - can be 'SoftwareKeystore', 'UICC', 'AnyCardReader', 'AdvancedCardSystemsACR38' or 'PreciseBiometricsTactivo'
     */
    public void identitySource(
            SecurityLibraryIdentitySourcePreference newIdentitySourcePreference) {
        securityLibraryIdentitySourcePreference(newIdentitySourcePreference.getValue());
    }

    private static synchronized native boolean securityLibraryIsCardPresent();
    /**
     * Returns true if a card is presently available and false otherwise.
     * @return boolean - true if a card is present, false if not
     */
    public boolean isCardPresent() {
        // There is no thread check, so this may be called on the UI thread. It is synchronized on
        // the class monitor, so it waits for any running native operation.
        return securityLibraryIsCardPresent();
    }

    /**
     * Sets the level of messages logged by the security library.
     */
    public void loggingLevel(SecurityLibraryLogging newLoggingLevel) {
        securityLibraryLoggingLevel(newLoggingLevel.getValue());
    }

    private static synchronized native int securityLibraryNumberOfCertificates();

    /**
     * Get the number of certificates
     * @return
     *            {@link int} - number of certificates enumerated
     */
    public int numberOfCertificates() {
        return securityLibraryNumberOfCertificates();
    }

    /**
     * Called by the application when it is shutting down. This call allows for a clean termination of the
     * MyIDSecurityLibrary.
     */
    public void onStop() {
        // Afterwards, onStart must be called again to get a usable singleton.
        destroyLibrary();
    }

    private static synchronized native void securityLibrarySignDataHeadless(byte[] clearText, String desiredContainerId, String desiredIdentityName, SigningAlgorithm algorithm, String pinPrompt, String pinCacnelButtonText, IPinCallback pinCallback, int authenticationType, ISigningResult signingResultCallback);

    /**
     * A non-static inner class, so each instance also holds a reference to the library instance
     * that created it.
     */
    private class SignDataHeadlessParameters {
        byte[] data;
        MyIdSigningParameters signing;
        MyIdAuthenticationParameters auth;
        ISigningResult signRes;

        SignDataHeadlessParameters(byte[] data, MyIdSigningParameters signing, MyIdAuthenticationParameters auth, ISigningResult signRes) {
            this.data = data;
            this.signing = signing;
            this.auth = auth;
            this.signRes = signRes;
        }
    }

    /**
     * The signing outcome goes to signRes on the native side; the task itself returns nothing.
     */
    private static class SignDataHeadlessTask extends  AsyncTask<SignDataHeadlessParameters, Void, Void> {
        private SignDataHeadlessParameters params;

        @Override
        protected Void doInBackground(SignDataHeadlessParameters... params) {
            // Only the first parameter set is used.
            this.params = params[0];
            // signing, auth and auth.permittedAuthentication must be non-null. They are
            // dereferenced here, on the worker thread.
            securityLibrarySignDataHeadless(this.params.data, this.params.signing.container, this.params.signing.identity, this.params.signing.algorithm, this.params.auth.prompt, this.params.auth.cancelText, this.params.auth.pinCallback, this.params.auth.permittedAuthentication.getValue(), this.params.signRes);
            return null;
        }
    }

    /**
     * Async signing data. The result is reported through the given result object.
     * @param data - the data to sign
     * @param signingParameters - the set of parameters for signing
     * @param authenticationParameters - the set of parameters for getting a PIN
     * @param result - the object used to report back the async result.
     */
    public void signData(
            byte[] data,
            MyIdSigningParameters signingParameters,
            MyIdAuthenticationParameters authenticationParameters,
            ISigningResult result) {

        // There is no thread check because the work moves to an AsyncTask, so this returns at
        // once. The default serial executor is shared with card-state notifications, so a long
        // signing delays them.
        SignDataHeadlessParameters params = new SignDataHeadlessParameters(data, signingParameters, authenticationParameters, result);

        new SignDataHeadlessTask().execute(params);
    }

    private static synchronized native byte[] securityLibrarySignData(byte[] clearText, int desiredCredential);

    /**
     * Signs the provided data using the key associated with the cardholder's signature certificate.
     * @param clearText the cleartext to be signed.
     * @return the signature.
     * @throws NotRunningOnBackgroundThreadException
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    public byte[] signData(byte[] clearText)
            throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();

        // SIGN here and CLIENT_AUTH in signDataWithAuthCertificate select different keys through
        // the same native call.
        int desiredCredential = Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.SIGN));

        return securityLibrarySignData(clearText, desiredCredential);
    }

    /**
     * Signs the provided data using the key associated with the cardholder's authentication certificate.
     * @param clearText the cleartext to be signed.
     * @return the signature.
     * @throws NotRunningOnBackgroundThreadException
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    public byte[] signDataWithAuthCertificate(byte[] clearText)
            throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();

        int desiredCredential = Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.CLIENT_AUTH));

        return securityLibrarySignData(clearText, desiredCredential);
    }

    /**
     * Signs the given plaintext mime text.
     * @param clearMime
     *            {@link String} - the mime text to be signed.
     * @return the signed mime text.
     * @throws NotRunningOnBackgroundThreadException 
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    public String signMail(String clearMime)
        throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        return securityLibrarySignMail(clearMime);
    }



    /**
     * Verifies the signature of the given signed data.
     * @param signedData
     *            {@link byte[]} - the data to be verified.
     * @return
     *            boolean - true if the signature was verified
     * @throws NotRunningOnBackgroundThreadException 
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    public boolean verifyData(byte[] signedData)
            throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        return securityLibraryVerifyData(signedData);
    }

    /**
     * Verifies the signature of the given signed mime text.<p>
     * @param signedMime
     *            {@link String} - the mime text to be verified.
     * @return true if the signature was verified
     * @throws NotRunningOnBackgroundThreadException 
     *            If called on the main/UI thread of your app, execution is not performed in case it might stall your main thread and
     *            lead to a poorly performing application.
     */
    public boolean verifyMail(String signedMime)
        throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        return securityLibraryVerifyMail(signedMime);
    }

    /**
     * Returns the version of the security library.
     */
    public String versionNumber() {
        // There is no thread check, and the native call is not synchronized.
        return securityLibraryGetVersion();
    }

    private native static void securityLibraryOnStart(Context externalContext, Context applicationContext);
    private native static void securityLibraryOnStop();
    private native static synchronized byte[] securityLibraryDecryptData(byte[] cipherData);
    private native static synchronized String securityLibraryDecryptMail(String mimeText);
    private native static synchronized String securityLibraryEncryptMail(String plainText);
    private native static synchronized void securityLibraryAuthenticationTypePreference(int authenticationType);
    private native static synchronized void securityLibraryIdentitySourcePreference(int identitySource);

    private native static synchronized void securityLibraryLoggingLevel(int loggingLevel);



    private native static synchronized String securityLibrarySignMail(String clearText);
    private native static synchronized boolean securityLibraryVerifyData(byte[] signedData);
    private native static synchronized boolean securityLibraryVerifyMail(String signedMime);

    private native static String securityLibraryGetVersion();

    // Notifies the observer of a card state change off the calling thread.
    private static class CardStateChangeTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... args) {
            // The argument order is fixed by cardStateChange: the Boolean comes first, then the
            // observer.
            Boolean cardInserted = (Boolean) args[0];
            MyIDSecurityLibraryCardObserver observer = (MyIDSecurityLibraryCardObserver) args[1];
            if (cardInserted) {
                observer.cardPresent();
            } else {
                observer.cardNotPresent();
            }
            return null;
        }
    }

    public static final String IdentityAgentPackageName = "com.mideria.mcm";

    /**
     * Values for the loggingLevel method
     */
    public enum SecurityLibraryLogging {
        /**
         * These numbers match the SDK levels in
         * MyIDSecurityLibraryPrivate.sdkLoggingLevelToAndroidLoggingLevel. That mapping also
         * accepts 6 (verbose), which has no constant here.
         */
        fatalLogging(0),
        errorLogging(1),
        warningLogging(2),
        infoLogging(3),
        debugLogging(4),
        noLogging(5);

        private final int intValue;

        SecurityLibraryLogging(int value){this.intValue = value;}

        public int getValue(){return intValue;}
    }
    /**
     * Values for the identitySource method
     */
    public enum SecurityLibraryIdentitySourcePreference {
        /**
         * The values are not contiguous (5 has no constant), so never derive them from ordinal().
         */
        softwareKeystore(1),
        UICC(2),
        anyCardReader(3),
        advancedCardSystemsACR38(4),
        preciseBiometricsTactivo(6);

        private final int intValue;

        SecurityLibraryIdentitySourcePreference(int value) {this.intValue = value;}

        public int getValue() {return intValue;}
    }

    /**
     * Values for the authenticationType method
     */
    public enum SecurityLibraryAuthenticationPreference {
        /**
         * 0 is also what MyIDSecurityLibraryPreferences returns when no authentication preference
         * is stored.
         */
        undefined(0),
        keyboardPin(1),
        fingerprint(2);

        private final int intValue;

        SecurityLibraryAuthenticationPreference(int value) {this.intValue = value;}

        public int getValue() {return intValue;}
    }
    /**
     * Contains the details for a "certificate"
     * <ul>
     * <li>certificate - the complete X.509 certificate</li>
     * <li>thumbprint - the thumbprint of the certificate</li>
     * <li>serialNumber - the serial number of the certificate</li>
     * <li>validFrom - the date that the certificate is valid from</li>
     * <li>validTo - the date that the certificate is valid until (expiry date)</li>
     * <li>issuer - the issuer of the certificate</li>
     * <li>subject - the subject of the certificate</li>
     * <li>displayName - the name of the certificate suitable for displaying to the user</li>
     * </ul>
     */
    public static class CertificateData {
        /**
         * There is no constructor logic. Instances are filled field by field, and every field may
         * be null.
         */
        public byte[] certificate;
        public byte[] thumbprint;
        public byte[] serialNumber;
        public Date validFrom;
        public Date validTo;
        public String issuer;
        public String subject;
        public String displayName;
    }

    public static class ClientCredentialData {
        public ClientCredentialData(PrivateKey key, X509Certificate[] certificates) {
            // The key and array references are stored as passed in; the array is not copied.
            this.privateKey = key;
            this.certificates = certificates;
        }

        public final PrivateKey privateKey;
        public final X509Certificate[] certificates;
    }
}
