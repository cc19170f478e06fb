/*
 * Plain stand-in for MCMAppNativeLibrary, the application's native engine (workflows with the
 * server, keystore, translations, PIN policy, QR decoding, security library). The engine is not
 * rebuilt here: this file only gives every `native` method of the Java code a symbol, so the Java
 * side runs. It holds no credentials and runs no workflow:
 * - the licence check (StartupRegistration.doRegistrationWithBothContexts) always refuses;
 * - void methods do nothing, booleans answer false, strings "", arrays and out-parameters are
 *   filled with empty values;
 * - the client becomes Valid once HostThread.init was given a non-empty server URL;
 * - the keystore is empty: no PIN, no credentials, no cards; getUniqueID is a random id, new
 *   after factoryReset; the carrier id and the non-ANDROID_ID device identifier are kept as
 *   written (setting the identifier succeeds) until factoryReset clears them;
 * - a headless signing request is answered with an error, as an engine with no credential would.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CLASS_METHOD(cls, name) Java_com_mideria_##cls##_##name

static int clientValidity = 0;
static char uniqueId[33];
static char *carrierId;
static char *deviceIdentifier;

static jstring empty(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

static jobjectArray emptyStrings(JNIEnv *env)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

static jbyteArray emptyBytes(JNIEnv *env) { return (*env)->NewByteArray(env, 0); }

static void setEmptyStrings(JNIEnv *env, jobject target, const char *field)
{
    jclass cls = (*env)->GetObjectClass(env, target);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "[Ljava/lang/String;");
    (*env)->SetObjectField(env, target, id, emptyStrings(env));
}

static void newUniqueId(void)
{
    unsigned char bytes[16] = {0};
    FILE *random = fopen("/dev/urandom", "rb");
    if (random != NULL) {
        if (fread(bytes, 1, sizeof bytes, random) != sizeof bytes) {
            memset(bytes, 0x5a, sizeof bytes);
        }
        fclose(random);
    }
    for (int i = 0; i < 16; i++) {
        sprintf(uniqueId + 2 * i, "%02x", bytes[i]);
    }
}

/* Replaces the string held in *slot with a copy of value (NULL clears it). */
static void keep(JNIEnv *env, jstring value, char **slot)
{
    free(*slot);
    *slot = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        *slot = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static jstring held(JNIEnv *env, const char *value) { return (*env)->NewStringUTF(env, value != NULL ? value : ""); }

/* com.mideria.mcm.StartupRegistration: the licence check. */
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_StartupRegistration, doRegistrationWithBothContexts)
    (JNIEnv *env, jclass cls, jobject mainActivityContext, jobject applicationContext, jint loggingLevel)
{
    return JNI_FALSE;
}

/* com.mideria.mcm.HostThread */
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostThread, init)(JNIEnv *env, jobject self, jstring serverUrl,
    jstring keyLength, jstring deviceId, jstring deviceType, jstring language, jstring apiLevel, jstring hashedTranslations)
{
    clientValidity = serverUrl != NULL && (*env)->GetStringUTFLength(env, serverUrl) > 0 ? 1 : 0;
}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostThread, processMessage)
    (JNIEnv *env, jobject self, jint messageId, jstring p1, jstring p2, jstring p3) { return JNI_FALSE; }
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostThread, configureShouldReverseDnParts)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostThread, setTranslations)(JNIEnv *env, jobject self, jstring json) {}
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_HostThread, getTranslations)(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostThread, loadTranslations)
    (JNIEnv *env, jobject self, jstring locale, jstring hashedTranslations) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_HostThread, getTranslation)(JNIEnv *env, jobject self, jstring key) { return empty(env); }
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_HostThread, getDefaultTranslation)(JNIEnv *env, jobject self, jstring key) { return empty(env); }
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostThread, updateLogFiles)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostThread, getSettingsAndPolicies)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostThread, checkVersioning)(JNIEnv *env, jobject self) {}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostThread, doesPINMeetPolicy)(JNIEnv *env, jclass cls,
    jstring pin, jstring identityId, jstring userName, jbooleanArray badLength, jbooleanArray noUppercase,
    jbooleanArray noLowercase, jbooleanArray noDigit, jbooleanArray noSymbol, jbooleanArray exceedRepeat,
    jbooleanArray exceedSequence, jbooleanArray pinContainsUserName)
{
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostThread, hasAtLeastOneSendSoapRequestFailure)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostThread, abortRetryingNetworkConnection)(JNIEnv *env, jobject self) {}

/* com.mideria.mcm.ClientValidity: 0 NotEstablished, 1 Valid. */
JNIEXPORT jint JNICALL CLASS_METHOD(mcm_ClientValidity, getClientValidity)(JNIEnv *env, jclass cls) { return clientValidity; }

/* com.mideria.mcm.HostThreadWrapper, HostApplication, HostHttp, HostLog, WorkflowProperties, CameraCapture */
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostThreadWrapper, initialiseOIDFile)
    (JNIEnv *env, jobject self, jstring fileName, jstring callbackName) {}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostApplication, hasCarrierPrivateKey)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostApplication, init)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostApplication, setPrivateKeyAndCertificate)
    (JNIEnv *env, jclass cls, jbyteArray privateKey, jbyteArray signedByUser) {}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostHttp, init)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostHttp, notifyReceivedMessage)
    (JNIEnv *env, jobject self, jstring statusCode, jstring headers, jstring data) {}
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostHttp, notifySentMessage)
    (JNIEnv *env, jobject self, jstring url, jstring cookies, jstring headers, jstring data) {}
JNIEXPORT jint JNICALL CLASS_METHOD(mcm_HostHttp, getMessageNumber)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostLog, init)(JNIEnv *env, jobject self, jint level) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_WorkflowProperties, getFrameworkVersionNumber)(JNIEnv *env, jclass cls) { return empty(env); }
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_CameraCapture, decodeImage)
    (JNIEnv *env, jobject self, jobject buffer, jint width, jint height) { return NULL; }

/* com.mideria.mcm.HostJavaSecureKeystore: an empty keystore. */
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, getCardLayoutItemIDsForAllIdentities)
    (JNIEnv *env, jclass cls, jobject out)
{
    setEmptyStrings(env, out, "identity");
    setEmptyStrings(env, out, "cardLayoutData");
}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, readHasBeenProvisioned)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, setProvisionerName)(JNIEnv *env, jclass cls, jstring name) {}
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, setApplicationContext)(JNIEnv *env, jclass cls, jobject context) {}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, existsPassword)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, remainingAttempts)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "0");
}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, checkAndroidBiometricAgainstPolicy)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, hasTouchIDEncryptedKey)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, touchIDAllowed)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, getCarrierId)(JNIEnv *env, jclass cls) { return held(env, carrierId); }
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, writeCarrierId)(JNIEnv *env, jclass cls, jstring id) { keep(env, id, &carrierId); }
/* 0 enabled, 1 conflicts with policy, anything else a PIN not verified: there is no PIN. */
JNIEXPORT jint JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, verifyUserPinAndEnableBiometric)(JNIEnv *env, jclass cls, jstring pin) { return 2; }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, forUserChangePIN)
    (JNIEnv *env, jclass cls, jstring oldPin, jstring newPin) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, hasCredentials)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, isAutoGeneratedUserPinInUse)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, factoryReset)(JNIEnv *env, jclass cls)
{
    uniqueId[0] = '\0';
    keep(env, NULL, &carrierId);
    keep(env, NULL, &deviceIdentifier);
}
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, getNonAndroidIdDeviceIdentifier)(JNIEnv *env, jclass cls) { return held(env, deviceIdentifier); }
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, setNonAndroidIdDeviceIdentifier)
    (JNIEnv *env, jclass cls, jstring id)
{
    keep(env, id, &deviceIdentifier);
    return JNI_TRUE;
}
JNIEXPORT jstring JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, getUniqueID)(JNIEnv *env, jclass cls)
{
    if (uniqueId[0] == '\0') {
        newUniqueId();
    }
    return (*env)->NewStringUTF(env, uniqueId);
}
JNIEXPORT jboolean JNICALL CLASS_METHOD(mcm_HostJavaSecureKeystore, isDeviceKnownByAndroidId)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

/* com.mideria.i18n, com.mideria.dialog */
JNIEXPORT jstring JNICALL CLASS_METHOD(i18n_TranslateHelper, computeTranslationHash)(JNIEnv *env, jclass cls, jstring text) { return empty(env); }
JNIEXPORT jobjectArray JNICALL CLASS_METHOD(dialog_CertificatesExtendedActivity, getCertificateDisplayInfo)
    (JNIEnv *env, jclass cls, jstring hexCert, jstring userDefinedName, jstring defaultUserDefinedName, jstring credentialId)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/Object"), NULL);
}
JNIEXPORT void JNICALL CLASS_METHOD(dialog_ExternalActionActivity, externalActionActivityLoggingStart)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL CLASS_METHOD(dialog_ExternalActionActivity, externalActionActivityLoggingStop)
    (JNIEnv *env, jclass cls, jstring status, jstring reason, jstring reasonEx) {}
JNIEXPORT void JNICALL CLASS_METHOD(dialog_ExternalActionActivity, externalActionActivityStatus)(JNIEnv *env, jclass cls, jstring status) {}
JNIEXPORT jint JNICALL CLASS_METHOD(dialog_PinPolicyFile, minPinLength)(JNIEnv *env, jobject self, jstring xml) { return 0; }
JNIEXPORT jint JNICALL CLASS_METHOD(dialog_PinPolicyFile, maxPinLength)(JNIEnv *env, jobject self, jstring xml) { return 0; }

/* com.mideria.logging: no workflow history and no log files of the engine. */
JNIEXPORT jboolean JNICALL CLASS_METHOD(logging_LoggerAndroid, init)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL CLASS_METHOD(logging_LoggerAndroid, getSettingsAndPolicyFileName)(JNIEnv *env, jclass cls) { return empty(env); }
JNIEXPORT jstring JNICALL CLASS_METHOD(logging_LoggerAndroid, getWorkflowHistoryFileName)(JNIEnv *env, jclass cls) { return empty(env); }
JNIEXPORT jobject JNICALL CLASS_METHOD(logging_LoggerAndroid, parseWorkflowHistoryXML)(JNIEnv *env, jclass cls, jstring xml)
{
    static const char *fields[] = { "m_id", "m_datetime", "m_workflowName", "m_status", "m_display_status",
        "m_http_status", "m_diagnostic_code", "m_error_type", "m_error_description", "m_file_name" };
    jclass nodesClass = (*env)->FindClass(env, "com/mideria/logging/WorkflowHistory$WorkflowHistoryNodes");
    jobject nodes = (*env)->NewObject(env, nodesClass, (*env)->GetMethodID(env, nodesClass, "<init>", "()V"));
    for (size_t i = 0; i < sizeof fields / sizeof fields[0]; i++) {
        setEmptyStrings(env, nodes, fields[i]);
    }
    return nodes;
}
JNIEXPORT jstring JNICALL CLASS_METHOD(logging_LoggerAndroid, getAdminEmailAddress)(JNIEnv *env, jclass cls, jstring job) { return empty(env); }
JNIEXPORT void JNICALL CLASS_METHOD(logging_MCMLogAdapter, parseWorkflowHistoryXML)(JNIEnv *env, jobject self, jstring xml) {}
/* -1: there is no current log. */
JNIEXPORT jint JNICALL CLASS_METHOD(logging_MCMLogAdapter, getInitializeLogIndex)(JNIEnv *env, jobject self) { return -1; }
JNIEXPORT jstring JNICALL CLASS_METHOD(logging_MCMLogAdapter, getZipFileName)(JNIEnv *env, jobject self, jint backOffset) { return empty(env); }
JNIEXPORT jstring JNICALL CLASS_METHOD(logging_MCMLogAdapter, getWorkflowHistoryFileName)(JNIEnv *env, jobject self) { return empty(env); }

/* com.mideria.myIDSecurityLibrary.MyIDSecurityLibrary: no credential to use. */
#define SECLIB(name) CLASS_METHOD(myIDSecurityLibrary_MyIDSecurityLibrary, name)
JNIEXPORT void JNICALL SECLIB(securityLibraryOnStart)(JNIEnv *env, jclass cls, jobject externalContext, jobject applicationContext) {}
JNIEXPORT void JNICALL SECLIB(securityLibraryOnStop)(JNIEnv *env, jclass cls) {}
JNIEXPORT jbyteArray JNICALL SECLIB(securityLibraryEncryptData)(JNIEnv *env, jclass cls, jbyteArray plain, jint credential) { return emptyBytes(env); }
JNIEXPORT jbyteArray JNICALL SECLIB(securityLibraryEncryptDataWithCertifcate)(JNIEnv *env, jclass cls, jbyteArray plain, jbyteArray cert) { return emptyBytes(env); }
JNIEXPORT jbyteArray JNICALL SECLIB(securityLibraryDecryptData)(JNIEnv *env, jclass cls, jbyteArray mime) { return emptyBytes(env); }
JNIEXPORT jbyteArray JNICALL SECLIB(securityLibrarySignData)(JNIEnv *env, jclass cls, jbyteArray clearText, jint credential) { return emptyBytes(env); }
JNIEXPORT jstring JNICALL SECLIB(securityLibraryDecryptMail)(JNIEnv *env, jclass cls, jstring mime) { return empty(env); }
JNIEXPORT jstring JNICALL SECLIB(securityLibraryEncryptMail)(JNIEnv *env, jclass cls, jstring text) { return empty(env); }
JNIEXPORT jstring JNICALL SECLIB(securityLibrarySignMail)(JNIEnv *env, jclass cls, jstring text) { return empty(env); }
JNIEXPORT jboolean JNICALL SECLIB(securityLibraryVerifyData)(JNIEnv *env, jclass cls, jbyteArray data) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL SECLIB(securityLibraryVerifyMail)(JNIEnv *env, jclass cls, jstring mime) { return JNI_FALSE; }
JNIEXPORT jobjectArray JNICALL SECLIB(securityLibraryEnumerateCertificates)(JNIEnv *env, jclass cls)
{
    jclass dataClass = (*env)->FindClass(env, "com/mideria/myIDSecurityLibrary/MyIDSecurityLibrary$CertificateData");
    return (*env)->NewObjectArray(env, 0, dataClass, NULL);
}
JNIEXPORT jint JNICALL SECLIB(securityLibraryNumberOfCertificates)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jobject JNICALL SECLIB(securityLibraryGetClientCredentialFromMideriaKeyStore)(JNIEnv *env, jclass cls, jint credential) { return NULL; }
JNIEXPORT jobject JNICALL SECLIB(securityLibraryGetClientCredentialFromMideriaKeystoreWithThumbprint)
    (JNIEnv *env, jclass cls, jbyteArray thumbprint) { return NULL; }
JNIEXPORT jboolean JNICALL SECLIB(securityLibraryIsCardPresent)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL SECLIB(securityLibraryAuthenticationTypePreference)(JNIEnv *env, jclass cls, jint value) {}
JNIEXPORT void JNICALL SECLIB(securityLibraryIdentitySourcePreference)(JNIEnv *env, jclass cls, jint value) {}
JNIEXPORT void JNICALL SECLIB(securityLibraryLoggingLevel)(JNIEnv *env, jclass cls, jint value) {}
JNIEXPORT jstring JNICALL SECLIB(securityLibraryGetVersion)(JNIEnv *env, jclass cls) { return empty(env); }

/* The keystore holds no credential to sign with: the error goes back through SigningCallbackUtilities. */
JNIEXPORT void JNICALL SECLIB(securityLibrarySignDataHeadless)(JNIEnv *env, jclass cls, jbyteArray clearText,
    jstring containerId, jstring identityName, jobject algorithm, jstring pinPrompt, jstring cancelText,
    jobject pinCallback, jint authenticationType, jobject signingResult)
{
    jclass utilities = (*env)->FindClass(env, "com/mideria/myIDSecurityLibrary/SigningCallbackUtilities");
    jobject callback = (*env)->NewObject(env, utilities,
        (*env)->GetMethodID(env, utilities, "<init>", "(Lcom/mideria/myIDSecurityLibrary/ISigningResult;)V"), signingResult);
    jclass exceptionClass = (*env)->FindClass(env, "java/lang/Exception");
    jobject error = (*env)->NewObject(env, exceptionClass,
        (*env)->GetMethodID(env, exceptionClass, "<init>", "(Ljava/lang/String;)V"),
        (*env)->NewStringUTF(env, "No signing credential in the keystore"));
    (*env)->CallVoidMethod(env, callback,
        (*env)->GetMethodID(env, utilities, "invokeSigningErrorCallback", "(Ljava/lang/Exception;)V"), error);
}
