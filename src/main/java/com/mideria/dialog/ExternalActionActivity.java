package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideria.logging.ApplicationFile;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.McmUriParser;
import com.mideria.mcm.R;
import com.mideria.mcm.WorkflowControlActivity;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.net.ssl.SSLHandshakeException;

/**
 * ExternalActionActivity sends the enrollment request JWT from its Intent to
 * the MyID Server and launches the Workflow Control Activity with the
 * provisioning URL returned by the server.
 *
 * @see WorkflowControlActivity
 */
public class ExternalActionActivity extends SpinnerAnimationActivity
    implements View.OnClickListener
{

  private TextView headerView;
  private TextView subHeaderView;
  // Set on the UI thread, read by the retry loop in the background
  private volatile boolean userCancelled;

  /**
   * Processes the Intent to verify that the MyID server URL string is not empty
   * and begins with 'http'. Then wraps the enrollment request in JSON and
   * sends it to the MyID server.
   *
   * @param intent Incoming intent with the MyID server URL and the enrollment
   *               request packed in its extras.
   */
  private void processIntent(Intent intent) {
    // Switch to verbose logging level
    startVerboseLogging();
    externalActionActivityStatus(
        "ExternalActionActivity has started");
    String enrollmentRequest =
        intent.getStringExtra("com.mideria.mcm.EXTRA_REQUEST");
    String myIdUrl = intent.getStringExtra("com.mideria.mcm.EXTRA_MYID_URL");
    int statusCode;
    URL enrollmentEndpoint = null;

    if (myIdUrl == null || myIdUrl.isEmpty() || !myIdUrl.startsWith("http")) {
      externalActionActivityStatus("com.mideria.mcm.EXTRA_MYID_URL" +
          " Intent extra is either empty or doesn't begin with 'http'");
      statusCode = 7;
    } else {
      StringBuilder urlBuilder = new StringBuilder(myIdUrl);
      if (urlBuilder.charAt(urlBuilder.length() - 1) != '/')
        urlBuilder.append('/');
      urlBuilder.append("EnrollIdentityAgent/EnrollIdentityAgent");

      try {
        enrollmentEndpoint = new URL(urlBuilder.toString());

        // Update the UI
        subHeaderView.setText(R.string.creating_request);
        String jwtJsonString = createJwtJson(enrollmentRequest);

        // Check if JSON has been created successfully
        if (jwtJsonString != null) {
          // At this point JSON contains the JWT passed on in the Intent
          externalActionActivityStatus(
              "Data to send to MyID Server has been created");
          externalActionActivityStatus(
              "Attempting to send JWT to MyID server at: " +
                  enrollmentEndpoint.toString());
          // Activity result will be returned in the onPostExecute callback of
          // ProvisioningTask, or from onActivityResult after provisioning
          new ProvisioningTask().execute(jwtJsonString, enrollmentEndpoint);
          return;
        } else {
          externalActionActivityStatus("JSON writer returned empty string");
          statusCode = 12;
        }
      } catch (MalformedURLException e) {
        externalActionActivityStatus("Caught MalformedURLException");
        statusCode = 7;
      }
    }

    setResult(statusCode);
    externalActionActivityStatus(
        "Nothing valid in the Intent to send to MyID");
    externalActionActivityLoggingStop("Failure",
        String.valueOf(statusCode), null);
    finish();
  }

  /**
   * Wraps the enrollment request in a JSON object under the "jwt" key.
   * @param request Enrollment request to be placed inside the JSON object
   * @return returns the java string representation of the JSON object, or
   *         null if it could not be written
   */
  private String createJwtJson(String request) {
    CharArrayWriter charWriter = new CharArrayWriter();
    JsonWriter jsonWriter = new JsonWriter(charWriter);
    try {
      jsonWriter.beginObject();
      jsonWriter.name("jwt").value(request);
      jsonWriter.endObject();
    } catch (IOException e) {
      externalActionActivityStatus("Caught IOException in createJson");
      return null;
    }
    return charWriter.toString();
  }

  /**
   * Shows the cancel dialog and waits for the user to confirm that they wish to
   * cancel - when the user presses yes, the request is flagged as cancelled.
   */
  private void showCancelDialog() {
    // ask if they want to exit
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.btn_cancel);

    DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              userCancelled = true;
            }

            dialog.cancel();
          }
        };

    builder
        .setMessage(R.string.cancel_dialog_text)
        .setPositiveButton(R.string.cancel_dialog_yes, onClickListener)
        .setNegativeButton(R.string.cancel_dialog_no, onClickListener)
        .show();
  }

  // Temporarily set the logging level to be verbose
  private void startVerboseLogging() {
    ApplicationFile.setApplicationContext(getApplicationContext());
    externalActionActivityLoggingStart();
    externalActionActivityStatus("Logging level temporarily set to verbose");
  }

  // Native method calls to the log
  private static native void externalActionActivityLoggingStart();
  private static native void externalActionActivityLoggingStop(String status,
      String reason, String reasonEx);
  private static native void externalActionActivityStatus(String status);

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    // Receives the results from the provisioning Activity
    super.onActivityResult(requestCode, resultCode, intent);
    Intent returnIntent;
    if (requestCode == 100) {
      if (resultCode == 2) {
        returnIntent = new Intent();
        if (intent != null) {
          String errorCode = intent.getStringExtra("DiagnosticCode");
          String httpStatus = intent.getStringExtra("HttpStatus");
          returnIntent.putExtra("com.mideria.mcm.EXTRA_IA_HTTP_STATUS", httpStatus);
          returnIntent.putExtra("com.mideria.mcm.EXTRA_IA_ERROR_CODE",
              errorCode);
        }
        setResult(17, returnIntent);
      }
      else if (resultCode == RESULT_OK) {
        returnIntent = new Intent();
        // Placing wifi key and certificate into the return intent
        Serializable key =
            intent.getSerializableExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY");
        if (key != null) {
          returnIntent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY", key);
        }
        Serializable cert = intent.
            getSerializableExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE");
        if (cert != null) {
          returnIntent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE", cert);
        }
        setResult(RESULT_OK, returnIntent);
      } else if (resultCode == RESULT_CANCELED) {
        setResult(RESULT_CANCELED);
      }
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    showCancelDialog();
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.cancelBtnExternalAction) {
      showCancelDialog();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Load the App Native Library
    System.loadLibrary("MCMAppNativeLibrary");

    setContentView(R.layout.activity_external_action_processing);

    // Remove the Application Title Bar
    getActionBar().hide();

    headerView = findViewById(R.id.headerText);
    headerView.setText(R.string.text_please_wait);
    subHeaderView = findViewById(R.id.subHeaderText);
    subHeaderView.setText(null);

    Button button = findViewById(R.id.cancelBtnExternalAction);
    button.setOnClickListener(this);

    ImageView imageView = findViewById(R.id.imageToRotateExternalAction);
    setImageToRotate(imageView);
    processIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    processIntent(intent);
  }

  private static class ActionResult {
    public int statusCode;
  }

  /**
   * An AsyncTask that sends the enrollment request to MyID in a background
   * thread and starts provisioning with the reply.
   */
  class ProvisioningTask extends AsyncTask {

    /**
     * Posts UI updates to the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ActionResult result;

    /**
     * Connects to the specified URL, delivers the JSON document and reads
     * the reply.
     *
     * @param url MyID Server URL to connect to
     * @param document JSON-formatted message to deliver to MyID.
     * @return MyID reply, or null if the connection failed.
     */
    private String connectAndSend(URL url, String document) {
      String errorIntro = "IOException caught in connectAndSend";
      String replyString = null;
      try {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(4000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Content-Length",
            Integer.toString(document.length()));
        connection.setDoOutput(true);
        // open up the output stream of the connection
        OutputStream output = connection.getOutputStream();
        OutputStreamWriter writer =
            new OutputStreamWriter(output, Charset.forName("UTF-8"));
        writer.write(document);
        writer.flush();
        // waiting for reply from MyID
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(connection.getInputStream(),
                Charset.forName("UTF-8")));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          stringBuilder.append(line);
        }
        replyString = stringBuilder.toString();
        if (replyString.isEmpty()) {
          externalActionActivityStatus("Reply is empty");
          result.statusCode = 13;
        }
        return replyString;
      } catch (SSLHandshakeException sslHandshakeException) {
        // Update the UI to indicate SSL issues
        mainHandler.post(new Runnable() {
          public void run() {
            subHeaderView.setText(R.string.ssl_issues);
          }
        });

        errorIntro = "SSLHandshakeException caught in connectAndSend";
      } catch (IOException e) {
        // Reported below as a connection failure
      }

      externalActionActivityStatus(errorIntro);
      result.statusCode = 11;
      return replyString;
    }

    /**
     * Launches the Workflow Control Activity to provision with the given URL.
     *
     * @param provisioningUrl URL to run workflow activity with
     * @param carrierId Carrier ID from the server reply
     */
    private void startProvisioning(String provisioningUrl, String carrierId) {
      // Next, we need to actually perform the provisioning operation, to do
      // that we create a new intent which will have a URL containing all of
      // the necessary information that the provisioning system needs to try
      // and provision against the MyID instance.

      // Update the UI
      externalActionActivityStatus("Starting Identity Agent provisioning");
      mainHandler.post(new Runnable() {
        public void run() {
          subHeaderView.setText(R.string.start_provisioning);
        }
      });

      // Start provisioning
      Intent nativeWorkflowIntent = new Intent(ExternalActionActivity.this,
          WorkflowControlActivity.class);

      externalActionActivityStatus("Uri: " + provisioningUrl);
      externalActionActivityStatus("Carrier ID: " + carrierId);

      McmUriParser parser;
      try {
        parser = new McmUriParser(provisioningUrl);
      } catch (URISyntaxException | MalformedURLException e) {
        externalActionActivityLoggingStop("Failure",
            String.valueOf(20),
            "Error parsing MyID provisioning URL");
        setResult(20);
        finish();
        return;
      }
      externalActionActivityLoggingStop("Success",
          String.valueOf(RESULT_OK),"Switching to provisioning log");

      nativeWorkflowIntent.putExtra("com.mideria.mcm.EXTRA_CARRIER_ID",
          carrierId);
      parser.putParamsInto(nativeWorkflowIntent);

      // Start the provisioning activity
      nativeWorkflowIntent.putExtra(
          "com.mideria.mcm.WorkflowControlActivity.StartMode",
          6);
      try {
        HostThreadWrapper.getInstance().start(ExternalActionActivity.this);
      } catch (UnlicencedException e) {
        // Do nothing
      }
      startActivityForResult(nativeWorkflowIntent, 100);
    }

    /**
     * Sends the request to MyID, repeating while the connection fails, then
     * processes the server response and triggers provisioning if there is no
     * explicit error message.
     *
     * @param arguments The JSON request string and the enrollment URL.
     * @return The result holding the status code.
     */
    private ActionResult runProvisioningFlow(Object... arguments) {
      // next attempt to connect to the API so that we can attempt to provision the
      // Setup Agent
      String jwtJsonString = String.class.cast(arguments[0]);
      URL enrollmentEndpoint = URL.class.cast(arguments[1]);
      String provisioningUrlString = null;
      String carrierId = null;

      result = new ActionResult();
      // Update the UI
      mainHandler.post(new Runnable() {
        public void run() {
          subHeaderView.setText(R.string.contacting_server);
        }
      });

      String jsonServerResponse;
      boolean exiting = false;
      for (;;) {
        result.statusCode = -1;
        // Connect to the specified MyID Server and deliver the JSON document
        jsonServerResponse = connectAndSend(enrollmentEndpoint, jwtJsonString);

        if (userCancelled) {
          result.statusCode = RESULT_CANCELED;
          externalActionActivityLoggingStop("Aborted",
              String.valueOf(result.statusCode),
              "User has cancelled");
          exiting = true;
          break;
        } else if (result.statusCode == 11) {
          continue;
        }

        // Update the UI
        mainHandler.post(new Runnable() {
          public void run() {
            subHeaderView.setText(R.string.collected_response);
          }
        });

        if (result.statusCode != -1) {
          // Something is wrong with processing results, stop the transaction.
          externalActionActivityLoggingStop("Failure",
              String.valueOf(result.statusCode), null);
          exiting = true;
          break;
        }

        externalActionActivityStatus("Processing response: " +
            jsonServerResponse);
        JsonReader jsonReader =
            new JsonReader(new StringReader(jsonServerResponse));
        String name;
        boolean exitAllLoops = false;
        try {
          jsonReader.beginObject();
          String errorCode = null;
          while (jsonReader.hasNext()) {
            name = jsonReader.nextName();
            if (name.equals("provUrl")) {
              provisioningUrlString = jsonReader.nextString();
            } else if (name.equals("errorCode")) {
              errorCode = jsonReader.nextString();
            } else if (name.equals("carrierId")) {
              carrierId = jsonReader.nextString();
            } else {
              // This allows us to not die if we encounter some json key:value
              // pair that we are not expecting or know about
              jsonReader.skipValue();
            }
          }
          jsonReader.endObject();
          if (errorCode != null && !errorCode.isEmpty()) {
            exitAllLoops = true;
            result.statusCode = 15;
            // Parse the error code string
            try {
              result.statusCode = Integer.parseInt(errorCode);
            } catch (NumberFormatException e) {
              // Keep the default error code
            }
            externalActionActivityLoggingStop("Failure",
                String.valueOf(result.statusCode),
                "Response contains 'errorCode' claim: " + errorCode);
          }
          else if (provisioningUrlString == null ||
                   provisioningUrlString.isEmpty()) {
            exitAllLoops = true;
            result.statusCode = 16;
            externalActionActivityLoggingStop("Failure",
                String.valueOf(result.statusCode),
                "Provisioning URL is empty");
          }
        } catch (IOException e) {
          exitAllLoops = true;
          result.statusCode = 14;
          externalActionActivityLoggingStop("Failure",
              String.valueOf(result.statusCode),
              "Unable to decode response");
        }

        if (exitAllLoops) {
          exiting = true;
          break;
        }

        // If everything went well so far, we can launch Activity
        break;
      }

      if (!exiting)
        startProvisioning(provisioningUrlString, carrierId);

      return result;
    }

    /**
     * Runs in UI thread to finish this Activity with the status code if an
     * error occurred.
     *
     * @param result Passed on from doInBackground.
     */
    protected void applyResult(ActionResult result) {
      if (this.result.statusCode != -1) {
        // Something is wrong with processing results, stop the transaction
        setResult(this.result.statusCode);
        finish();
      }
    }

    @Override
    protected Object doInBackground(Object[] arguments) {
      return runProvisioningFlow(arguments);
    }

    @Override
    protected void onPostExecute(Object result) {
      applyResult((ActionResult) result);
    }
  }
}
