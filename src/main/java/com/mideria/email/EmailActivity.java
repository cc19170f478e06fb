/*
 * Turns a link opened from an email into a start request for MainActivity, then closes itself.
 * handleIntent picks one of three routes from the link's data URI. A serverurl query parameter
 * leads to launchConfiguration, after cleanUrl and trimUrl reduce it to scheme and host. Other
 * query parameters lead to launchCollectCert. A link with no query parameters is parsed whole by
 * McmUriParser and passed to startMainFromCollect. Every route hands over through an Intent whose
 * start-state extra is an enum ordinal.
 */
package com.mideria.email;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mideria.util.PrefsUtils;
import com.mideria.util.StringUtils;
import com.mideria.util.Logger;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.IntentExtras;
import com.mideria.mcm.MainActivity;
import com.mideria.mcm.McmUriParser;
import com.mideria.mcm.R;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Map;

/*
 * Activity that handles links opened from an email and forwards them to MainActivity.
 */
public class EmailActivity extends BaseWorkflowActivity {

    /**
     * Query parameter names read from the incoming link.
     */
    private static String serverUrlKey = "serverurl";
    private static String languageKey = "language";
    private static String modeKey = "mode";
    private static String jobIdKey = "jobid";
    private static String pfxPasswordKey = "pfxpwd";

    /**
     * Both a fresh launch and a link delivered to an existing instance go through handleIntent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_initialising);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Handle the intents started from an email link
     *
     * @param intent
     */
    private void handleIntent(Intent intent) {
        // A null URI skips all routing, but the activity still finishes below.
        Uri uri = intent.getData();
        if (uri != null) {
            if (uri.getQueryParameterNames() != null && uri.getQueryParameterNames().size() > 0) {

                String serverUrl = uri.getQueryParameter(serverUrlKey);
                // A blank serverurl, including an absent one, falls to the certificate-collection
                // route.
                if (StringUtils.isNotBlank(serverUrl)) {
                    String serverUrlClean = cleanUrl(serverUrl);

                    // Keeps only scheme, host and port, so any path given in the link is dropped.
                    serverUrl = trimUrl(serverUrlClean);

                    String language = uri.getQueryParameter(languageKey);
                    // Blank or missing language defaults to "en-US".
                    if (StringUtils.isBlank(language)) {
                        language = "en-US";
                    }

                    launchConfiguration(serverUrl, language);

                } else {
                    // open a MainActivity with the required info so that it can start the collectcert
                    String mode = uri.getQueryParameter(modeKey);
                    String jobId = uri.getQueryParameter(jobIdKey);
                    String pfxPassword = uri.getQueryParameter(pfxPasswordKey);

                    launchCollectCert(mode, jobId, pfxPassword);
                }

            } else {
                // Without query parameters, parameters are taken from the link's path by
                // McmUriParser; only lowercase "%2f" is turned into "/" first.
                String newUrl = cleanUrl(uri.toString());
                Logger.log("email url");
                Logger.secret(newUrl, intent.getDataString());

                try {
                    McmUriParser p = new McmUriParser(newUrl);
                    String carrierId = intent.getStringExtra("com.mideria.mcm.EXTRA_CARRIER_ID");
                    startMainFromCollect(p, carrierId);
                } catch (URISyntaxException | MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs on every route, so this activity never stays on screen after handling a link.
        finish();
    }

    /**
     * Start the main activity with the state taken from the parsed collect url
     *
     * @param parser    Parsed url
     * @param carrierId Carrier id passed with the intent, may be null
     */
    private void startMainFromCollect(McmUriParser parser, String carrierId) {
        Intent intent = new Intent(this, MainActivity.class);
        Map<String, String> params = parser.getParams();
        String mode = params.get(IntentExtras.mode);
        IntentExtras.ActivityCode startState;
        // Only "provisiondevice" and "collectjob" set a start state; for any other mode
        // MainActivity gets the parameters but no start-state extra.
        if (mode.equals("provisiondevice")) {
            String otp = params.get("otp");
            // A present, non-empty otp parameter selects the with-OTP state; a missing or empty
            // one selects the no-OTP state.
            startState = otp != null && !otp.isEmpty() ? IntentExtras.ActivityCode.START_EMAIL_COLLECT_CERT_WITH_OTP
                    : IntentExtras.ActivityCode.START_EMAIL_COLLECT_CERT_NO_OTP;
            // The extra holds the enum ordinal, so its meaning depends on the declaration order of
            // ActivityCode.
            intent.putExtra("com.mideria.mcm.start_state", startState.ordinal());
        } else if (mode.equals("collectjob")) {
            startState = IntentExtras.ActivityCode.START_EMAIL_COLLECT_UPDATES;
            intent.putExtra("com.mideria.mcm.start_state", startState.ordinal());
        }
        parser.putParamsInto(intent);
        // An empty carrier id is treated like a missing one and not forwarded.
        if (carrierId != null && !carrierId.isEmpty()) {
            intent.putExtra("com.mideria.mcm.EXTRA_CARRIER_ID", carrierId);
        }
        Logger.log("start act main from collect");
        startActivity(intent);
        // Resets the stored "job" preference to 0 after the start request is sent.
        PrefsUtils.putInt(getApplicationContext(), "job", 0);
        finish();
    }

    private static String trimUrl(String origUrl) {

        // The input is cleaned again and trimmed, so surrounding whitespace never reaches the
        // scheme check.
        String newUrl = cleanUrl(origUrl.trim());

        if (StringUtils.isNotBlank(newUrl)) {
            if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://")) {
                newUrl = "http://" + newUrl;
            }

            int index = newUrl.indexOf("/", 8);
            if (index >= 8) {
                newUrl = newUrl.substring(0, index);
            }
        }

        Logger.verbose("trimUrl", origUrl, newUrl);
        return newUrl;
    }

    /**
     * Call the workflow entry activity to configure the server from the url
     *
     * @param serverUrl Server to use
     * @param language  Language to use
     */
    private void launchConfiguration(String serverUrl, String language) {

        Logger.log("launchEmailConfigure url lang =", serverUrl, language);

        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("com.mideria.mcm.start_state", IntentExtras.ActivityCode.START_EMAIL_CONFIGURATION.ordinal())
                .putExtra(IntentExtras.url, serverUrl);

        // The caller always supplies a language, so this check only guards direct use with a blank
        // value.
        if (StringUtils.isNotBlank(language)) {
            intent.putExtra(IntentExtras.lang, language);
        }

        startActivity(intent);
    }

    /**
     * Call the workflow entry activity to collect a certificate
     *
     * @param mode
     * @param job
     * @param otp
     */
    private void launchCollectCert(String mode, String job, String otp) {

        Logger.log("mode", mode);
        Logger.log("job", job);
        Logger.secret("otp", otp);

        // mode, job and otp come straight from the query and may be null when the link lacks them.
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("com.mideria.mcm.start_state", IntentExtras.ActivityCode.START_EMAIL_COLLECT_CERT.ordinal())
                .putExtra(IntentExtras.mode, mode)
                .putExtra(IntentExtras.job, job)
                .putExtra(IntentExtras.otp, otp);

        startActivity(intent);
    }

    /**
     * Substitute %2f to / in urls passed in from email
     *
     * @param serverUrl
     * @return
     */
    private static String cleanUrl(String serverUrl) {
        Logger.verbose("+ cleanUrl", serverUrl);

        if (StringUtils.isNotBlank(serverUrl)) {
            // The replacement is case-sensitive, so "%2F" is left unchanged.
            serverUrl = serverUrl.replace("%2f", "/");
        }

        Logger.verbose("- cleanUrl", serverUrl);
        return serverUrl;
    }
}
