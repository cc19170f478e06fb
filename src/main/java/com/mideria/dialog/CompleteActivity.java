/*
 * Shows the caption that ends a workflow and then reports the outcome back to whichever workflow
 * started it. onCreate reads the caption and a WorkflowType extra and sets the matching flag,
 * which completeWorkflow uses to pick where to go. When the host thread is running, the user
 * finishes with the back button or key. Otherwise a three-second timer calls completeWorkflow on
 * its own, and onDestroy cancels that timer.
 */
package com.mideria.dialog;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.ExportCallback;
import com.mideria.FingerprintCallback;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowControlActivity;
import com.mideria.mcm.R;

import java.io.Serializable;

public class CompleteActivity extends BaseWorkflowActivity implements View.OnClickListener {

    /**
     * Exactly one of these flags is set from WorkflowType in onCreate, or none when the type is
     * unknown.
     */
    private boolean isProvisionDone;
    private boolean isRenewalDone;
    private boolean isChangePin;
    private boolean isPinUnlockDone;
    private boolean isEnableFingerprint;


    /**
     * Created only when the host thread is not running; it stays null otherwise.
     */
    private CountDownTimer autoReturnTimer = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Activity Override Methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void completeWorkflow() {

        // Cancelled first, so a completion from the back button is not followed by a second one
        // from the timer.
        if (autoReturnTimer != null)
            autoReturnTimer.cancel();

        // Provisioning and renewal go back to the workflow control screen instead of completing a
        // pending callback.
        if (isProvisionDone || isRenewalDone) {

            Intent intent = new Intent(this, WorkflowControlActivity.class);
            // Reuses an existing WorkflowControlActivity and removes the screens above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Forward on WifiPrivateKey/Certificate objects if we have one.
            Serializable wifiSecurityPrivateKey = getIntent().getSerializableExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY");
            // Each extra is forwarded only when present, so the control screen receives only what
            // this intent carried.
            if(null != wifiSecurityPrivateKey)
            {
                intent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY", wifiSecurityPrivateKey);
            }

            Serializable wifiSecurityCertificate = getIntent().getSerializableExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE");
            if(null != wifiSecurityCertificate)
            {
                intent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE", wifiSecurityCertificate);
            }

            // Start-mode value read by WorkflowControlActivity.
            intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 4);

            startActivity(intent);

        } else if (isPinUnlockDone) {

            // A finished PIN unlock completes the pending export request with Success.
            clearPendingCallback(ExportCallback.ExportResult.Success);
            startWorkflowControl();

        } else if (isChangePin) {
            
            ChangePinCallback.ChangePinResult resultCode = ChangePinCallback.ChangePinResult.PinLocked;

            // Defaults to false, so a missing extra reports PinLocked, which is what
            // ChangePinActivity sends when no attempts remain.
            boolean bPinChanged = getIntent().getBooleanExtra("IsSuccess", false);
            if (bPinChanged)
                resultCode = ChangePinCallback.ChangePinResult.Success;

            clearPendingCallback(resultCode);
            startWorkflowControl();
            
        } else if (isEnableFingerprint) {
            
            clearPendingCallback(FingerprintCallback.FingerprintResult.FingerprintEnabled);
            startWorkflowControl();

        } else {

            // no workflow result to report, so just close this screen
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // Both the back key and the back button complete the workflow instead of simply closing
        // the screen.
        completeWorkflow();
    }

    // onClick implementation method

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backToMenuBtn) {
            completeWorkflow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete);

        ActionBar actionBar = getActionBar();
        // Not null-checked, unlike in ChangePinActivity.
        actionBar.hide();

        Bundle parameters = getIntent().getExtras();
        // getExtras() is assumed non-null; ChangePinActivity always sets CaptionText.
        String caption = parameters.getString("CaptionText");

        TextView text;
        text = (TextView) findViewById(R.id.headerText);
        text.setText(caption);
        text = (TextView) findViewById(R.id.subHeaderText);
        text.setText("");

        isProvisionDone = false;
        isRenewalDone = false;
        isChangePin = false;
        isPinUnlockDone = false;
        isEnableFingerprint = false;

        // The default empty string keeps the equals calls from throwing when the extra is missing,
        // and that case leaves every flag false.
        String workflowType = parameters.getString("WorkflowType", "");
        if (workflowType.equals("WorkflowTypeProvisionDone"))
            isProvisionDone = true;
        else if (workflowType.equals("WorkflowTypeRenewalDone"))
            isRenewalDone = true;
        else if (workflowType.equals("WorkflowTypeChangePin"))
            isChangePin = true;
        else if (workflowType.equals("WorkflowTypePinUnlockDone"))
            isPinUnlockDone = true;
        else if (workflowType.equals("WorkflowTypeEnableFingerprint"))
            isEnableFingerprint = true;

        // Read once here; the same value decides both the back button and the timer.
        boolean bAppIsRunning = HostThreadWrapper.getInstance().isStarted();
        // setup back button, shown only while the app is running
        ImageButton backButton = (ImageButton) findViewById(R.id.backToMenuBtn);
        if (bAppIsRunning) {
            backButton.setOnClickListener(this);
        } else {
            // GONE removes the button from the layout as well as hiding it, since the timer ends
            // the screen instead.
            backButton.setVisibility(View.GONE);
        }

        if (!bAppIsRunning) {

            // A tick interval equal to the duration means onTick does no useful work and only
            // onFinish matters.
            autoReturnTimer = new CountDownTimer(3000, 3000) {

                @Override
                public void onFinish() {

                    // Runs on the main thread, so it can start activities directly.
                    completeWorkflow();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            };

            autoReturnTimer.start(); // complete the workflow after 3 seconds
        }
    }

    @Override
    protected void onDestroy() {
        // A recreated screen starts its own timer, so this one must not complete the workflow too.
        if (autoReturnTimer != null)
            autoReturnTimer.cancel();
        // The timer is cancelled before the superclass call, so it cannot fire against a destroyed
        // activity.
        super.onDestroy();
    }
}
