/*
 * Runs the credential enumeration of the software keystore in an AsyncTask and announces the
 * results by local broadcast. OnStart starts the library, selects the software keystore and
 * launches the task; OnStop cancels the task and stops the library. The task rebuilds
 * Credential.known, the shared map that Credential.Get reads, before each broadcast that refers to
 * it goes out. OnStop clears both static fields, so calling it twice does nothing.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.util.HexUtils;

import java.util.Map;

/**
 * Tells the certificate screens, through local broadcasts, which credentials the software
 * keystore holds: OnStart enumerates them off the main thread and sends Add.Start, one Add per
 * credential (extra CredentialId) and Add.Stop, each with a Reason extra.
 */
public final class CredentialNotify
{
    private static final String ACTION = "com.mideria.myIDSecurityLibrary.CredentialNotify";
    private static final String REASON = "com.mideria.myIDSecurityLibrary.CredentialNotify.Reason";
    private static final String CREDENTIAL_ID = "com.mideria.myIDSecurityLibrary.CredentialId";

    private static MyIDSecurityLibrary _library;
    private static AddTask _addTask;

    /**
     * @param context the Activity that receives the broadcasts
     */
    public static void OnStart(Context context)
    {
        try {
            // On failure nothing is started and both fields keep their previous values.
            _library = MyIDSecurityLibrary.onStart(context);
        } catch (PackageManager.NameNotFoundException | InvalidContextException e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "CredentialNotify cannot start the library: " + e.getMessage());
            return;
        }
        _library.identitySource(MyIDSecurityLibrary.SecurityLibraryIdentitySourcePreference.softwareKeystore);

        _addTask = new AddTask(LocalBroadcastManager.getInstance(context), _library);
        // The shared thread pool is used instead of the serial executor, so this task does not
        // wait behind other AsyncTasks.
        _addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void OnStop()
    {
        if (_addTask != null) {
            // cancel(false) does not interrupt a running doInBackground; enumeration and its
            // broadcasts may still finish after OnStop.
            _addTask.cancel(false);
            _addTask = null;
        }
        if (_library != null) {
            _library.onStop();
            _library = null;
        }
    }

    private static class AddTask extends AsyncTask<Void, Void, Void>
    {
        private final LocalBroadcastManager _broadcastManager;
        private final MyIDSecurityLibrary _library;

        AddTask(LocalBroadcastManager broadcastManager, MyIDSecurityLibrary library)
        {
            _broadcastManager = broadcastManager;
            _library = library;
        }

        private void send(String action, String credentialId)
        {
            Intent intent = new Intent(action);
            // Every broadcast carries the reason OnStart; only Add broadcasts carry a credential
            // id.
            intent.putExtra(REASON, "OnStart");
            if (credentialId != null)
                intent.putExtra(CREDENTIAL_ID, credentialId);
            _broadcastManager.sendBroadcast(intent);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            MyIDSecurityLibrary.CertificateData[] certificates = null;
            try {
                certificates = _library.enumerateCertificates();
            } catch (NotRunningOnBackgroundThreadException e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, e.getMessage());
            }

            String deviceID = HostJavaSecureKeystore.getUniqueID();
            String deviceName = new SoftStoreIdentitySource().getName();
            Map<String, String> userNames = new UserSpecifiedIdentities().getSpecifiedNames(deviceID);

            // Cleared before Start goes out, so a lookup after Start finds only credentials from
            // this enumeration.
            Credential.known.clear();
            send(ACTION + ".Add.Start", null);
            if (certificates != null) {
                for (int i = 0; i < certificates.length; i++) {
                    // The index becomes the credential's sort position; the third certificate, for
                    // example, gets sort 2.
                    Credential credential = new Credential(certificates[i], i, deviceID, deviceName, userNames);
                    String credentialId = HexUtils.toHexString(certificates[i].thumbprint).toString();
                    // Stored before its Add is sent, so a receiver can resolve the id with
                    // Credential.Get at once. Two certificates with the same thumbprint keep only
                    // the later entry, yet both are announced.
                    Credential.known.put(credentialId, credential);
                    send(ACTION + ".Add", credentialId);
                }
            }
            send(ACTION + ".Add.Stop", null);
            return null;
        }
    }
}
