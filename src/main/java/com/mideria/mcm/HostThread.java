package com.mideria.mcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mideria.i18n.LocalTranslations;
import com.mideria.logging.LoggerAndroid;
import com.mideria.se.SecureElementLogger;
import com.mideria.util.Logger;
import com.mideria.util.PrefsUtils;
import com.mideria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * HostThread
 *  Responsible for holding the interface to the native MCM message queue.
 *
 */
public class HostThread extends Thread {
    public enum StartMode {
        eHomeScreen,
        eHomeScreenNoQRCode,
        eUnconfiguredMode,
        eRenewCertMode,
        eCollectMode,
        eChooseMode,
        eGetJobsEmailLaunchMode;
    }

    private boolean clientValid;
    private boolean stopRequested = false;
    private HostApplication currentApplication;
    private HostApplication pendingApplication;
    private String serverUrl;
    private String versionDescription;
    private String keyLength;
    private String deviceId;
    private String hashedTranslations;
    private String deviceType;
    private String language;
    private String guid;
    private String otp;
    private String jobId;
    /**
     * Guarded by this object's monitor and shared between the queueMessage callers and run().
     */
    private List<QueuedMessage> messageQueue;
    private Context context;

    private SecureElementLogger log;
    private HostHttp http;
    private HostLog hostLog;
    private LoggerAndroid logger;
    private String apiLevel;

    private WorkflowProperties workflowProperties;
    private WorkflowProperties resetProperties;
    /**
     * While this is true, run() drops every message except eReset without processing it. Only
     * applyResetProperties clears it.
     */
    private boolean queueBlocked;


    public String getApiLevel() {
        return this.apiLevel;
    }

    public String getVersionDescription() {
        return this.versionDescription;
    }

    public HostThread(Context applicationContext, String keyLength, SecureElementLogger log) {
        this.serverUrl = "";
        this.keyLength = "256";
        this.otp = "qwerty";
        this.jobId = "3215";
        this.clientValid = false;
        this.messageQueue = null;
        this.log = null;
        // Only the application context is kept, so the long-lived thread does not hold on to an
        // Activity.
        this.context = applicationContext.getApplicationContext();
        this.keyLength = keyLength;
        this.log = log;
        messageQueue = new ArrayList<QueuedMessage>();
        messageQueue.clear();

        logger = new LoggerAndroid();
        // Creating HostHttp installs the process-wide default cookie handler.
        http = new HostHttp(this, log, this.context);
        hostLog = new HostLog(this, log);
        queueBlocked = false;
    }

    public boolean isInitialised() {
        return clientValid;
    }

    void requestStop() {
        stopRequested = true;
    }

    public final native boolean processMessage(int messageId, String param1, String param2, String param3);

    public final synchronized void queueMessage(HostMessageType messageId, String param1) {
        queueMessage(messageId, param1, null, null);
    }

    public final synchronized void queueMessage(HostMessageType messageId, String param1, String param2, String param3) {
        Logger.log("queueMessage called: " + messageId);
        QueuedMessage message = new QueuedMessage(messageId, param1, param2, param3);
        messageQueue.add(message);
        // Wakes run() if it is waiting on this monitor for an empty queue.
        notifyAll();
    }

    private final native void configureShouldReverseDnParts();


    /*
     * TOOLS FOR INTERACTING WITH THE OFFICIAL TRANSLATIONS FRAMEWORK
     *
     * These methods call down to the native C++ layer to load translations provided by the
     * official C++ translation framework.
     */

    /*
     * Sets the Json object (held as a string) so that the C++ translation framework can get hold
     * of this to build its translations.
     */
    public final native void setTranslations(String jsonTranslationsString);

    /*
     * Gets the Json object translations (held as a string) that are used by the C++ translation
     * framework.
     */
    public final native String getTranslations();

    /*
     * Loads the MCM translations from the C++ translations framework.
     */
    public final native boolean loadTranslations(String localeString, String hashedTranslations);

    /*
     * Returns the translation corresponding to the passed key (if there is one found).
     */
    public final native String getTranslation(String keyString);

    /*
     * Returns the Identity Agent translation corresponding to the passed key (if one exists).
     */
    public final native String getDefaultTranslation(String key);

    public final native void updateLogFiles();




    private final native void getSettingsAndPolicies();

    private final native void checkVersioning();

    static public native boolean doesPINMeetPolicy (String thePIN,
                                                    String theIdentityID,
                                                    String theUserName,
                                                    boolean[] theBadLength,
                                                    boolean[] theNoUppercase,
                                                    boolean[] theNoLowercase,
                                                    boolean[] theNoDigit,
                                                    boolean[] theNoSymbol,
                                                    boolean[] theExceedRepeat,
                                                    boolean[] theExceedSequence,
                                                    boolean[] thePINContainsUserName);


    /**
     * Check for validation
     */
    public static boolean isClientEstablished() {
        return (ClientValidity.current() != ClientValidity.NotEstablished);
    }

    public static boolean isClientValid() {
        return (ClientValidity.current() == ClientValidity.Valid);
    }


    /**
     * Returns true if at least one SendSoapRequest has failed.
     */
    public final native boolean hasAtLeastOneSendSoapRequestFailure();

    /**
     * Aborts the retrying of network connections.
     */
    public final native void abortRetryingNetworkConnection();


    /**
     * The reference is kept until readServerUrl uses it, so this must be called before the thread
     * starts.
     */
    public void loadWorkflowProperties(WorkflowProperties workflowProperties) {
        this.language = workflowProperties.getLanguage();
        this.otp = workflowProperties.getOtp();
        this.jobId = workflowProperties.getJobId();
        this.guid = workflowProperties.getGuid();
        this.deviceId = workflowProperties.getDeviceId();
        this.deviceType = workflowProperties.getDeviceType();
        this.apiLevel = workflowProperties.getApiLevel();
        this.versionDescription = workflowProperties.getVersionDescription();
        this.hashedTranslations = workflowProperties.getHashedTranslations();
        this.workflowProperties = workflowProperties;
    }


    /**
     * Uses an identity comparison, so re-setting the same instance does not call init again.
     */
    private void applyPendingApplication() {
        // don't re-init if the same application is already running
        if (pendingApplication != null && pendingApplication != currentApplication) {
            currentApplication = pendingApplication;
            currentApplication.init();
        }
    }

    /**
     * Removes all queued messages and queues an abort message.
     */
    public final synchronized void abort() {
        Logger.log("HostThread abort called");
        messageQueue.clear();
        queueMessage(HostMessageType.eAbort, "", null, null);
    }

    private void initialiseCommandThread() {
        clientValid = false;

        // Native init runs with the current field values before the versioning, settings and
        // translation calls that follow.
        this.init(serverUrl, keyLength, deviceId, deviceType, language, apiLevel, hashedTranslations);

        Intent broadcastIntent;

        broadcastIntent = new Intent("CommandThreadInitialisationStarted");

        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

        checkVersioning();

        getSettingsAndPolicies();

        loadTranslationsForLocale();

        // Validity is read only after the version check and the settings and policies have been
        // loaded.
        ClientValidity validity = ClientValidity.current();

        // While blocked, no state-change broadcast is sent and clientValid stays false.
        if (!queueBlocked) {
            Log.d("HostThread", "Broadcasting "
                    + "CommandThreadInitialisationStateChange");

            broadcastIntent = new Intent("CommandThreadInitialisationStateChange");

            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

            clientValid = (validity == ClientValidity.Valid);
        }

        if (validity == ClientValidity.Invalid) {
            Log.e("com.mideria.mcm", "Client is invalid (too old?) to be used with MyID Server: " + serverUrl);
            // Stays blocked until the next eReset; the state-change broadcast has already gone out
            // at this point.
            queueBlocked = true;
        }

        configureShouldReverseDnParts();
    }

    /**
     * Initialise HostThread after resetting settings in Identity Agent
     */
    private void applyResetProperties() {
        // Fields are replaced before re-initialising, so native init sees the new values.
        serverUrl = resetProperties.getUrl();
        language = resetProperties.getLanguage();
        otp = resetProperties.getOtp();
        jobId = resetProperties.getJobId();
        guid = resetProperties.getGuid();
        deviceId = resetProperties.getDeviceId();
        deviceType = resetProperties.getDeviceType();
        apiLevel = resetProperties.getApiLevel();
        versionDescription = resetProperties.getVersionDescription();
        hashedTranslations = resetProperties.getHashedTranslations();

        if (serverUrl == null || serverUrl.isEmpty()) {
            Log.i("com.mideria.mcm", "No Server URL set");
        }
        // The queue must be unblocked before initialiseCommandThread, or it will skip the
        // state-change broadcast.
        queueBlocked = false;

        applyPendingApplication();
        initialiseCommandThread();
    }

    private void markWorkflowStarted() {
        log.writeLog("setWorkflowStarted");

        if (currentApplication != null) {
            currentApplication.clearWorkflowAborted();
        }
    }

    /**
     * Begins a Get Jobs workflow.
     * @param jobID String representation of the supplied Job ID entered by the user.
     */
    public void startGetJobsWorkflow(String jobID) {
        Logger.log("startGetJobsWorkflow");
        postMessageToWrapper(HostMessageType.eGetJobs);
        markWorkflowStarted();

        resetHttpSession();

        queueMessage(HostMessageType.eGetJobs, jobID);
    }

    /**
     * Begins the actions required for carrying out a Remote Unlock Pin workflow.
     */
    public void startRemoteUnlockPinWorkflow() {
        Logger.log("startRemoteUnlockPinWorkflow");
        // The native layer is told to stop its network retries first when no client has been
        // established yet.
        if (!isClientEstablished()) {
            abortRetryingNetworkConnection();
        }

        postMessageToWrapper(HostMessageType.eRemotePinUnlock);
        markWorkflowStarted();
        getCurrentApplication().clearRemoteUnlockPinData();
        getCurrentApplication().showProgressView();
        resetHttpSession();
        queueMessage(HostMessageType.eRemotePinUnlock, "");
    }

    /**
     * Begins a Provision Device workflow.
     * @param workflowProperties WorkflowProperties object that contains the workflow and device's
     *                           data.
     */
    void startProvisionDeviceWorkflow(WorkflowProperties workflowProperties) {
        // Unlike the other start methods, this one does not post a message to the wrapper.
        markWorkflowStarted();

        resetHttpSession();

        this.otp = workflowProperties.getOtp();
        this.jobId = workflowProperties.getJobId();
        this.guid = workflowProperties.getGuid();

        Logger.log("startProvisionDeviceWorkflow", otp, jobId, guid);
        queueMessage(HostMessageType.eProvisionDevice, this.otp, this.jobId,
                this.guid);
    }

    /**
     * Begins an Unblock Pin workflow.
     */
    public void startUnblockPinWorkflow() {
        Logger.log("startUnblockPinWorkflow");
        postMessageToWrapper(HostMessageType.ePinUnblock);
        markWorkflowStarted();
        resetHttpSession();
        queueMessage(HostMessageType.ePinUnblock, "");
    }

    /**
     * Returns the one-time password, to allow the value to be sent to the native MCM code.
     * @return String representation of the one-time password.
     */
    public String getOtp()
    {
        return otp;
    }

    /**
     * Returns the job ID, to allow the value to be sent to the native MCM code.
     * @return String representation of the job ID.
     */
    public String getJobId()
    {
        return jobId;
    }



    public void setPendingApplication(HostApplication application) {
        pendingApplication = application;
    }


    /**
     * Reset HttpURLConnection cookies to start a new session
     */
    public final void resetHttpSession() {
        getHttp().resetHttpSessionId();
    }

    /**
     * Enqueue a Reset request
     */
    public void addResetToQueue(WorkflowProperties workflowProperties) {
        Log.d("com.mideria.mcm", "HostThread.addResetCommandThreadToQueue");
        // Blocking first means messages already queued before the eReset are dropped, not
        // processed.
        queueBlocked = true;
        abortRetryingNetworkConnection();
        resetProperties = workflowProperties;
        queueMessage(HostMessageType.eReset, "Reset");
        // The URL is saved to preferences so that readServerUrl picks it up on a later start.
        saveServerUrl(resetProperties.getUrl());
    }

    private void saveServerUrl(String url) {
        PrefsUtils.putString(context, "main_url", url);
    }

    public HostHttp getHttp() {
        return http;
    }

    public LoggerAndroid getLogger() {
        return logger;
    }

    void postMessageToWrapper(HostMessageType messageType) {
        HostThreadWrapper.getInstance().getWorkflowProperties().setCurrentWorkflow(messageType);
    }


    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The saved preference takes priority, and the workflow URL is only the default. The reference
     * is cleared afterwards, so this runs only once per thread.
     */
    private void readServerUrl() {
        serverUrl = PrefsUtils.getPreference(context, "main_url",
                workflowProperties.getUrl());

        if (serverUrl == null || serverUrl.isEmpty()) {
            Log.i("com.mideria.mcm", "No Server URL set");
        }
        workflowProperties.setUrl(serverUrl);
        workflowProperties = null;
        Intent intent = new Intent("CommandThreadInitialisationReadURL");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    public final native void init(String serverUrl, String keyLength, String deviceId,
                                   String deviceType, String language, String apiLevel,
                                   String hashedTranslations);

    @Override
    public final void run() {
        readServerUrl();
        // A null URL becomes "" before any native call.
        if (serverUrl == null) {
            serverUrl = "";
        }

        applyPendingApplication();
        http.init();
        hostLog.init(log.getLevel());
        Logger.warn("__ host thread params", "", keyLength, deviceId, deviceType, language,
                versionDescription);
        Logger.warn("LoggerAndroid init(): ", logger.init());

        initialiseCommandThread();
        // The loop ends only when an exception arrives after requestStop. A stop therefore needs
        // requestStop followed by interrupt, because the flag alone does not wake wait().
        while (true) {
            int messageId = -1;
            try {
                String param1 = "";
                String param2 = "";
                String param3 = "";
                QueuedMessage message;
                synchronized (this) {
                    if (messageQueue.isEmpty()) {
                        wait();
                    }

                    // The head message is taken under the lock, but processing happens outside it,
                    // so producers are not blocked during the native call.
                    message = messageQueue.get(0);
                    messageQueue.remove(0);
                }

                HostMessageType messageType = message.getMessageType();
                // The ordinal is the id given to native code, so the order of HostMessageType must
                // match the ids native code expects.
                messageId = messageType.ordinal();
                // Null parameters are passed to native code as "".
                if (message.getParam1() != null) {
                    param1 = message.getParam1();
                }
                if (message.getParam2() != null) {
                    param2 = message.getParam2();
                }
                if (message.getParam3() != null) {
                    param3 = message.getParam3();
                }

                Logger.log("Message id = " + messageType);
                Logger.log("Message param1 = ", param1);
                Logger.log("Message param2 = ", param2);
                Logger.log("Message param3 = ", param3);

                switch (messageType) {

                    // eReset is handled even while the queue is blocked.
                    case eReset:
                        Logger.log("reset called from HostThread: " + messageType);
                        applyResetProperties();
                        break;
                    default:
                        // Process all other messages ...
                        if (!queueBlocked) {
                            Logger.log("processMessage called from HostThread: ",
                                    messageType,
                                    param1,
                                    param2,
                                    param3);
                            processMessage(messageId, param1, param2, param3);
                        }
                }
            } catch (InterruptedException e) {
                Logger.error("InterruptedException: " + e.getMessage());
                if (stopRequested) {
                    break;
                }
            } catch (Throwable e) {
                Logger.error("CommandThread exception: " + e.getMessage());
                if (stopRequested) {
                    break;
                }
            }
        }
    }

    /**
     * Attempts to load translations from the native layer and save a local backup copy of them.
     * If that fails, the local backup copy is loaded and set on the native layer instead.
     */
    public void loadTranslationsForLocale() {

        /*
         * If we're able to get the translations, save a backup copy of them.
         */
        if(loadTranslations(language, hashedTranslations))
        {
            String jsonTranslations = getTranslations();
            // A blank result is not saved, so the previous backup is kept.
            if(StringUtils.isNotBlank(jsonTranslations))
                LocalTranslations.saveLocalTranslations(context, jsonTranslations);
        }
        else
        {
            /*
             * Failing to retrieve translations, load the local backup copy.
             */
            String jsonTranslations = LocalTranslations.getLocalTranslations(context);
            // If the load fails and no backup exists, the native translations are left unchanged.
            if(StringUtils.isNotBlank(jsonTranslations))
                setTranslations(jsonTranslations);
        }

    }

    /**
     * Null until a pending application has been applied.
     */
    public HostApplication getCurrentApplication() {
        return currentApplication;
    }
}
