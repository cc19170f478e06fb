/*
 * Handles one sign-data intent sent by another app. It reads the data, container, algorithm index
 * and prompt from the intent extras, asks a SigningPermission whether to go ahead, then passes the
 * request to the security library. start must run before processIntent so that the library exists,
 * and stop releases it. The library reports back through signingSuccess or signingError, and each
 * forwards the result to the SigningCallback given at construction.
 */
package com.mideria.signing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mideria.myIDSecurityLibrary.ISigningResult;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.MyIDSecurityLibrary;
import com.mideria.myIDSecurityLibrary.MyIdAuthenticationParameters;
import com.mideria.myIDSecurityLibrary.MyIdSignDataResponse;
import com.mideria.myIDSecurityLibrary.MyIdSigningParameters;
import com.mideria.myIDSecurityLibrary.SigningAlgorithm;

public class SigningSession implements ISigningResult {

    private Activity activity;
    private Intent intent;
    private String packageName;
    private SigningCallback callback;
    private SigningRequest request;
    private boolean processing;
    private SigningPermission handler;

    private MyIDSecurityLibrary library;

    public SigningSession(Activity activity, SigningCallback callback, Intent intent) {
        this.activity = activity;
        this.callback = callback;
        this.intent = intent;
        this.packageName = activity.getPackageName();
        // processing guards against handling the intent twice. It is set only in processIntent and
        // never cleared here, so later calls on the same session are ignored.
        processing = false;
        request = null;
    }

    public void start() {

        try {
            library = MyIDSecurityLibrary.onStart(activity, packageName);
        }
        catch(InvalidContextException e)
        {
        }
        catch (PackageManager.NameNotFoundException e) {
            //packageName is taken from the activity itself
            e.printStackTrace();
        }

        // Keys are taken from the software keystore, and the library logs at debug level.
        library.identitySource(MyIDSecurityLibrary.SecurityLibraryIdentitySourcePreference.softwareKeystore);
        library.loggingLevel(MyIDSecurityLibrary.SecurityLibraryLogging.debugLogging);

    }

    public void processIntent(SigningPermission handler) {

        Log.v("processIntent", "Entered");

        if (intent != null && !processing) {

            // Set before any check, so even a rejected or failed request marks the session as
            // used.
            processing = true;

            this.handler = handler;

            // Get what the calling intent wants us to do
            String intentAction = intent.getAction();

            if ("com.mideria.appextension.signdata".equals(intentAction))
            {
                byte[] dataToSign = intent.getByteArrayExtra("dataToSign");
                String container = intent.getStringExtra("signingParameters.container");
                // A missing algorithm extra defaults to index 0, the first SigningAlgorithm value.
                int algorithmAsInt = intent.getIntExtra("signingParameters.algorithm", 0);
                byte[] authData = intent.getByteArrayExtra("signingParameters.authData");

                String prompt = intent.getStringExtra("authenticationParameters.prompt");

                SigningAlgorithm[] algorithms = SigningAlgorithm.values();
                // The index must fall between 0 and values().length minus 1. For example, with
                // three algorithms, an index of 3 or -1 is reported as an error through the
                // callback.
                if (algorithmAsInt < 0 || algorithmAsInt >= algorithms.length) {
                    signingError(new IllegalArgumentException("Unsupported signing algorithm"));
                    return;
                }

                // Ask the handler whether this request may be signed
                request = new SigningRequest();
                request.authData = authData;
                request.prompt = prompt;
                request.pinCallback = null;
                // The handler may set pinCallback and permittedAuthentication on the request. Both
                // are copied into the authentication parameters below, so they stay null unless
                // the handler fills them.
                if (!this.handler.permit(request)) {
                    // Not allowed
                    signingError(new Exception("Not permitted"));
                    return;
                }

                // Make up our object to pass to the signing service
                MyIdSigningParameters signingParameters = new MyIdSigningParameters();
                signingParameters.container = container;
                signingParameters.algorithm = algorithms[algorithmAsInt];
                signingParameters.authData = authData;

                // Make up our object for user feedback
                MyIdAuthenticationParameters authenticationParameters = new MyIdAuthenticationParameters();
                authenticationParameters.prompt = prompt;
                authenticationParameters.permittedAuthentication = request.permittedAuthentication;
                authenticationParameters.pinCallback = request.pinCallback;

                // Process the data
                library.signData(dataToSign, signingParameters, authenticationParameters, this);
            } else {
                // Other actions end without any callback, yet processing stays set.
                Log.v("AEFInterface", "Received unsupported intent action");
            }
            Log.v("processIntent", "Exiting");
        } else {
            Log.v("processIntent", "Ignoring request to (re)start processing");
        }
    }

    public void stop() {
        if (library != null) {
            library.onStop();
            // Clearing the reference lets stop be called again without calling onStop twice.
            library = null;
        }
    }

    @Override
    public void signingError(Exception error) {
        // Errors still pass empty arrays and an empty container name, so the callback never
        // receives null data values on failure.
        callback.onSigningComplete(new byte[0], new byte[0], "", error);
    }

    @Override
    public void signingSuccess(MyIdSignDataResponse response) {
        // A null error marks success.
        callback.onSigningComplete(response.signedData, response.certificateData, response.containerName, null);
    }

}
