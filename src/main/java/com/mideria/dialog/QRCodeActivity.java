package com.mideria.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.CameraCapture;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.IntentExtras;
import com.mideria.mcm.McmUriParser;
import com.mideria.mcm.ScanResultListener;
import com.mideria.util.Logger;
import com.mideria.util.PrefsUtils;
import com.mideria.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * The Class QRCodeActivity. This activity scans a QR code and returns the
 * extracted job details as the activity result.
 */
public class QRCodeActivity extends BaseWorkflowActivity implements View.OnClickListener, ScanResultListener {
    /**
     * Each request code is sent as ordinal(), so reordering these constants changes the code
     * passed to requestPermissions and matched in onRequestPermissionsResult. Only RequestCamera
     * is ever sent.
     */
    private enum RequestCode { RequestCamera, RequestStorage}

    private String jobId = null;
    private String guid = null;
    private String otp = null;
    private String url = null;
    
    /** True if the user has been asked to provide camera access permission. */
    private boolean permissionRequested;
    
    /** True if the error dialog is onscreen. Read on the camera thread too. */
    private volatile boolean dialogShowing;

    private CameraCapture cameraCapture;

    /** Displayed when camera access hasn't been granted by the user. */
    private TextView cameraDisabledView;

    /**
     * Runs on the main thread, posted from onScanResult. If all four fields are present, the
     * camera is released and the activity finishes. Otherwise the camera keeps running, so a later
     * scan can retry once the dialog is dismissed.
     */
    private class QrPayloadTask implements Runnable {
        private String payload;

        public QrPayloadTask(String payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
            // Scans posted before an earlier one opened the dialog are dropped here.
            if (dialogShowing) {
                return;
            }
            parseQrPayload(payload);

            if (hasRequiredFields()) {
                releaseCamera();
                completeCollection();
            } else {
                showRetryDialog();
            }
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.backToMenuBtn) {
            promptCancelAgain("891204", false);
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int intRequestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is expected here. Any other code is logged and ignored.
        if(intRequestCode == RequestCode.RequestCamera.ordinal()) {
            handlePermissionResult(permissions, grantResults);
        }
        else {
            Log.wtf("com.mideria.dialog.QRCodeActivity", "Unexpected requestCode passed to onPermissionResult: " + intRequestCode);
        }
    }

    @TargetApi(23)
    private void handlePermissionResult(String[] permissions, int[] grantResults) {
        FrameLayout cameraFrame = (FrameLayout)findViewById(R.id.camera_preview);

        // A result that does not hold exactly one entry is ignored, and the frame is left as it
        // is. An interrupted request delivers empty arrays, for example.
        if(grantResults.length == 1 && permissions.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.CAMERA)) {
                // Permission was granted, do normal init stuff.
                if (cameraFrame.getChildCount() != 0) {
                    cameraFrame.removeView(cameraDisabledView);
                }

                cameraCapture = CameraCapture.open(this, (FrameLayout)findViewById(R.id.camera_preview), this);
            } else {
                // Permission denied, display the "camera disabled" text.
                if (cameraFrame.getChildCount() == 0) {
                    cameraFrame.addView(cameraDisabledView);
                }
            }
        }
    }

    private void requestCameraPermission() {
        // Runtime permissions exist only above LOLLIPOP_MR1 (API 22). On older devices, or when
        // the permission is already held, the camera is opened straight away.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, RequestCode.RequestCamera.ordinal());

            // Set the permissionRequested flag to true so that the next 'onResume' does not request the camera again.
            permissionRequested = true;
        }
        else {
            cameraCapture = CameraCapture.open(this, (FrameLayout)findViewById(R.id.camera_preview), this);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        getActionBar().hide();
        final HostThread hostThread = HostThreadWrapper.getInstance().getHostThread();

        final TextView headerLabel = (TextView) findViewById(R.id.headerText);
        TranslateHelper.setViewText(headerLabel, hostThread, "891085", R.string.qr_provision_mobile_identity);

        // Built here but attached to the camera frame only when permission is denied.
        cameraDisabledView = new TextView(this);
        cameraDisabledView.setTextSize(25);
        cameraDisabledView.setTextColor(resolveColor(getResources(), R.color.black));
        cameraDisabledView.setBackgroundColor(resolveColor(getResources(), R.color.white));
        cameraDisabledView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        TranslateHelper.setViewText(cameraDisabledView, hostThread, "891359", R.string.camera_disabled);

        // Listen for Cancel button presses.
        final ImageButton cancelBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
        cancelBtn.setOnClickListener(this);

        permissionRequested = false;
        dialogShowing = false;
    }

    @Override
    public void onBackPressed() {
        promptCancel("891204", false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If a permission request is pending, don't request permission again.
        if(permissionRequested) {
            // Do nothing here - CameraCapture is created in onRequestPermissionsResult.
            permissionRequested = false;
        }
        else {
            // Called on every resume because onPause always releases the camera.
            requestCameraPermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause and reopened by the next onResume.
        releaseCamera();
    }

    /**
     * Parses the qr payload.
     *
     * @param payload
     *            the payload
     */
    private void parseQrPayload(final String payload) {
        // The fields change only when the payload parses. A key absent from the params sets its
        // field to null.
        try {
            final McmUriParser parser = new McmUriParser(payload);
            final Map<String, String> params = parser.getParams();

            this.guid = params.get(IntentExtras.guid);
            this.url = params.get(IntentExtras.url);
            this.otp = params.get(IntentExtras.otp);
            this.jobId = params.get(IntentExtras.job);

        } catch (final MalformedURLException | URISyntaxException | NullPointerException nullEx) {
            // Invalid URI, so ignore the payload.
        }
    }

    /** Releases camera. */
    private void releaseCamera() {
        // Can be called repeatedly. After the first call the field is null, so later calls, such
        // as onPause after a successful scan, do nothing.
        if (this.cameraCapture != null) {
            this.cameraCapture.stopCamera();
            this.cameraCapture = null;
        }
    }

    /**
     * Checks if all required fields have been acquired.
     *
     * @return true, if all required fields have been acquired
     */
    private boolean hasRequiredFields() {
        String error = null;

        // Checks stop at the first blank field, so only that one is logged. Blank covers both null
        // and empty.
        if (StringUtils.isBlank(this.guid)) {
            error = "No GUID";
        } else if (StringUtils.isBlank(this.otp)) {
            error = "No OTP";
        } else if (StringUtils.isBlank(this.url)) {
            error = "No URL";
        } else if (StringUtils.isBlank(this.jobId)) {
            error = "No Job ID";
        } else {
            return true;
        }

        Log.v("QRCodeActivity", error);

        return false;
    }

    /** Shows try again dialog. */
    private void showRetryDialog() {
        // While this is true, onScanResult drops every scan. It is cleared only by the OK button.
        dialogShowing = true;

        final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);

        // get translation
        HostThread hostThread = HostThreadWrapper.getInstance().getHostThread();
        final String title = TranslateHelper.translateFromThreadWithId(hostThread, "891079", R.string.qr_code_try_again);
        final String message = TranslateHelper.translateFromThreadWithId(hostThread, "891107", R.string.myid_contact_admin);
        final String ok = TranslateHelper.translateFromThreadWithId(hostThread, "891507", R.string.btn_ok);

        errorBuilder.setTitle(title);
        // The dialog is not cancelable, so OK is the only way to close it and the only place
        // dialogShowing is reset.
        errorBuilder.setMessage(message).setCancelable(false).setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialogShowing = false;
                dialog.dismiss();
            }
        });

        final AlertDialog alert = errorBuilder.create();
        alert.show();
        centreDialogText(alert);
    }

    private void completeCollection() {
        finishWithResult();
    }

    /**
     * Returns the scanned job details to the caller as the activity result and
     * finishes this activity.
     */
    private void finishWithResult() {
        Logger.log("Collecting now", this.jobId);

        Intent returnIntent = new Intent();
        // The start state is passed as the ordinal of ActivityCode, so the receiver must map it
        // back with the same enum order.
        returnIntent.putExtra("com.mideria.mcm.start_state", IntentExtras.ActivityCode.START_QRCODE_COLLECT_CERT.ordinal());
        returnIntent.putExtra("startUpMode", "provisionDevice");
        returnIntent.putExtra(IntentExtras.job, this.jobId);
        returnIntent.putExtra(IntentExtras.guid, this.guid);
        returnIntent.putExtra(IntentExtras.url, this.url);
        returnIntent.putExtra(IntentExtras.otp, this.otp);

        Logger.log("start act main from collect for qr coe");
        setResult(Activity.RESULT_OK, returnIntent);

        // Reset the stored job to 0.
        PrefsUtils.putInt(getApplicationContext(), "job", 0);

        finish();
    }

    /**
     * Resolves a color resource.
     *
     * @param resources
     * @param colorId
     * @return the color value
     */
    @SuppressWarnings("deprecation")
    private int resolveColor(Resources resources, int colorId) {
        return resources.getColor(colorId);
    }

    @Override
    public void onScanResult(final String payload) {
        // If an error dialog is already open, wait for the user to tap "OK".
        if(dialogShowing) {
            return;
        }

        // Handle the payload on the main UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // A new Handler on the main looper is used, so scan results may arrive on any thread.
        handler.post(new QrPayloadTask(payload));
    }
}
