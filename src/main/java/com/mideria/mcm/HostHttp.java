package com.mideria.mcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.LoggerAndroid;
import com.mideria.se.SecureElementLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * Java side of the native HTTP transport. It sends SOAP requests with HttpURLConnection and
 * reports requests, responses and network failures back to the native layer.
 */
public class HostHttp {

    public static final String HTTP_EXCEPTION_CAPTION_KEY = "CaptionText";
    public static final String HTTP_EXCEPTION_ERROR_CODE_KEY = "ErrorCode";
    public static final String HTTP_EXCEPTION_DETAIL_MESSAGE_KEY = "DetailMessage";

    public static final String HTTP_NETWORK_EXCEPTION_NOTIFICATION = "NetworkExceptionNotification";
    public static final String HTTP_EXCEPTION_HTTP_STATUS_KEY = "HTTPStatus";


    private HostThread theHost;

    private SecureElementLogger theLog;
    private CookieManager msCookieManager;

    public static final String HOSTHTTP = "HostHttp:";
    private Context applicationContext;

    /**
     * Used for both the connect timeout and the read timeout, so a slow request can wait more than
     * 20 seconds in total.
     */
    public static final int CONNECTION_TIMEOUT_MS = 20000;
    public static final int BUFFER_SIZE = 32768;
            
    public HostHttp(HostThread theHost, SecureElementLogger theLog, Context context) {
        this.theHost = theHost;
        this.theLog = theLog;
        applicationContext = context;

        // Set up the cookie manager to handle session cookies
        msCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // The default cookie handler is process-wide. Each new HostHttp replaces it, and
        // HttpURLConnection then uses only the newest instance's cookie store.
        CookieHandler.setDefault(msCookieManager);
    }

    /**
     * The range 200 to 299 is inclusive. Any other status, such as 304 or 500, leaves the response
     * body unread and null.
     */
    private boolean isOkayHttpStatusCode(int httpStatusCode) {
        return (httpStatusCode >= 200 && httpStatusCode <= 299);
    }

    /**
     * Intent - broadcast locally for use by local classes only. As described in the Android
     * official documentation:
     * "To send broadcasts to your own app only, you can also use the
     * LocalBroadcastManager to send and receive broadcasts more efficiently."
     *
     * @param e Exception
     */
    private void sendNetworkExceptionBroadcast(Exception e) {

        // Only an SSLHandshakeException creates an intent. For any other exception the intent
        // stays null and nothing is broadcast.
        Intent intent = null;
        // The "200" default is never sent: the only branch that creates an intent also sets the
        // status to "0".
        String status = Integer.valueOf(HttpURLConnection.HTTP_OK).toString();



        if (e instanceof SSLHandshakeException) {
            String caption;
            String detailMessage;

            status = "0";

            intent = new Intent(HTTP_NETWORK_EXCEPTION_NOTIFICATION);
            intent.putExtra(HTTP_EXCEPTION_ERROR_CODE_KEY, "IA10046");
            // Caption and detail text are looked up through the host thread's translations when
            // the broadcast is built.
            caption = TranslateHelper.translateFromThread(
                    HostThreadWrapper.getInstance().getHostThread(), "2000031");
            intent.putExtra(HTTP_EXCEPTION_CAPTION_KEY, caption);
            detailMessage = TranslateHelper.translateFromThread(
                    HostThreadWrapper.getInstance().getHostThread(), "2000030");

            intent.putExtra(HTTP_EXCEPTION_DETAIL_MESSAGE_KEY, detailMessage);

        }

        if (intent != null) {

            // The status is added after the branch so that every broadcast intent carries it.
            intent.putExtra(HTTP_EXCEPTION_HTTP_STATUS_KEY, status);
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
        }

    }

    /**
     * This and the next two methods require the host thread to have a current application. It is
     * null until a pending application has been applied.
     */
    public void endingRetries() {
        theHost.getCurrentApplication().endingRetries();
    }

    public void startingRetries() {
        theHost.getCurrentApplication().startingRetries();
    }

    public void updateRetryCount(int remainingRetries, int totalRetries) {
        theHost.getCurrentApplication().updateRetryCount(remainingRetries, totalRetries);
    }

    /**
     * The session cookie is kept in the store with an empty value rather than removed, so the
     * server does not get the previous session id back. Other cookies are left as they are.
     */
    public void resetHttpSessionId() {
        if (msCookieManager != null) {
            List<HttpCookie> cookies = msCookieManager.getCookieStore().getCookies();

            for(HttpCookie cookie : cookies) {
                if (cookie.getName().equals("ASP.NET_SessionId")) {
                    cookie.setValue("");
                }
            }
        }
    }





    public final native boolean init();

    /**
     * Returns the current HTTP response code and response data to a C++ object once an HTTP
     * response has been received.
     * @param responseStatusCode Integer value representing the current HTTP status code.
     * @param responseHeaders String representation of HTTP response headers.
     * @param responseData String representation of the raw HTTP response data.
     */
    public native void notifyReceivedMessage(String responseStatusCode,
                           String responseHeaders,
                           String responseData);

    /**
     * Sends a debug message to a C++ object when the Android code sends a request to a server.
     * @param requestTargetURL String representation of the target URL for the request.
     * @param currentCookies String representation of the HTTP cookies used by the current session
     *                       (if present).
     * @param requestHeaders String representation of the HTTP headers being sent.
     * @param requestData String representation of the raw request data being sent.
     */
    public native void notifySentMessage(String requestTargetURL,
                            String currentCookies,
                            String requestHeaders,
                            String requestData);

    public native int getMessageNumber();


    /**
     * Posts a SOAP body and returns the status, the body (2xx only) and an error code. On a
     * handshake failure the code is -1202 and the status is 0. On any other IOException the code
     * comes from networkConnectivityTest, which returns 0 or -1009.
     */
    public SendSoapResult sendSoapRequest(String soapRequest, String targetUrl) {
        SendSoapResult result = new SendSoapResult();
        HttpURLConnection connection;
        InputStream inputStream;

        boolean sendNetworkSpecificErrorCode = false;
        String responseHeaders = null;

        try {
            // Create the target URL to connect to and set timeout
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(CONNECTION_TIMEOUT_MS);

            // Set up HTTP headers properly
            connection.setDoOutput(true);
            // The UTF-8 here must agree with the writer and the Content-Length byte count below.
            // For example, "aé" is 2 chars but 3 bytes.
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Content-Length is the size of the UTF-8 encoded body in bytes
            connection.setRequestProperty("Content-Length",
                    Integer.toString(soapRequest.getBytes(Charset.forName("UTF-8")).length));
            connection.setRequestProperty("User-Agent", "MyID Identity Agent Android/" + theHost.getApiLevel());
            // The native message number is read once per request and sent as the sequence header.
            connection.setRequestProperty("X-MyID-SequenceNumber", String.valueOf(getMessageNumber()));
            connection.setRequestMethod("POST");

            // Debug information - log the request headers and URL
            String requestHeaders = connection.getRequestProperties().entrySet().toString();
            // The cookie list is a snapshot taken before sending, so cookies set by this response
            // do not appear in it.
            notifySentMessage(targetUrl,
                    msCookieManager.getCookieStore().getCookies().toString(),
                    requestHeaders,
                    soapRequest);

            // Write body to the request and send
            OutputStream outputStream = connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, Charset.forName("UTF-8"));
            writer.write(soapRequest);
            writer.flush();
            // The whole body is written and closed before the response code is requested.
            writer.close();

            // Grab the response data and status code
            result.responseStatusCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields().toString();

            if (isOkayHttpStatusCode(result.responseStatusCode)) {
                // getInputStream is only called for 2xx statuses, because it throws for error
                // statuses.
                inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
                BufferedReader streamReader = new BufferedReader(inputStreamReader);
                String nextLine = "";
                StringBuilder entireResponse = new StringBuilder();

                // readLine drops line terminators and each line gets "\n" back. For example,
                // "a\r\nb" becomes "a\nb\n".
                while ((nextLine = streamReader.readLine()) != null) {
                    entireResponse.append(nextLine);
                    entireResponse.append("\n");
                }

                // Return any response data in the result and clean up streams
                result.response = entireResponse.toString();
                inputStreamReader.close();
                streamReader.close();
            }
        } catch (SSLHandshakeException sslexception) {
            logExceptionInformationToDebugLog(sslexception);
            sendNetworkExceptionBroadcast(sslexception);
            // The status code stays 0, and no connectivity probe runs for handshake failures.
            result.responseErrorCode = -1202;
        } catch (IOException ioe) {
            // Only general IO failures trigger the connectivity probe. It runs after the native
            // layer has been told about the response.
            sendNetworkSpecificErrorCode = true;
            logExceptionInformationToDebugLog(ioe);
        }

        // Send debug information back to native code
        notifyReceivedMessage(String.valueOf(result.responseStatusCode), responseHeaders, result.response);

        // If there is a network problem, return a custom error code for this
        if (sendNetworkSpecificErrorCode)
        {
            result.responseErrorCode = networkConnectivityTest();
        }

        return result;
    }

    /**
     * Only the exception message is logged, with no stack trace. A null message appears as "null".
     */
    private void logExceptionInformationToDebugLog(Exception e){
        HostThread theHostThread = HostThreadWrapper.getInstance().getHostThread();

        LoggerAndroid logger = theHostThread.getLogger();

        logger.logToDiagnosticLog(logger.getTimeStamp()
                + "\tException caught in networking code: "
                + e.getMessage() + "\n");
    }

    /**
     * Checks whether any of the device's networks reports itself as connected.
     * @return 0 if a connected network was found (or the check is not available on this OS
     * version), -1009 if no connected network was found.
     */
    private int networkConnectivityTest() {
        // Stays 0 below API 21, where no probe is made.
        int result = 0;

        // ConnectivityManager.getAllNetworks needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean hasConnectivity = false;

            try {
                Network[] allNetworks = connectivityManager.getAllNetworks();

                for (Network currentNetwork : allNetworks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(currentNetwork);

                    if (networkInfo.isConnected()) {
                        hasConnectivity = true;
                        break;
                    }
                }
            } catch (NullPointerException npe) {
                //NetworkInfo objects for the individual networks could return null.
                //We are defaulting to false, so if an exception is caught, just drop out of the
                // call.
            }

            // Every network was checked or the scan was cut short, and none reported itself as
            // connected.
            if (hasConnectivity != true) {
                Log.i("com.mideria.mcm", "No active network connection (maybe check WiFi?)");
                HostThread theHostThread = HostThreadWrapper.getInstance().getHostThread();
                theHostThread.getLogger().logToDiagnosticLog("No active network connection (maybe check WiFi?)");
                result = -1009;
            }
        }

        return result;
    }
    // Value class; no need for getters and setters
    private static class SendSoapResult {
        String response;
        int responseStatusCode = 0;
        int responseErrorCode = 0;
    }
}
