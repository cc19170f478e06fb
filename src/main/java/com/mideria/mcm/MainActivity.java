/*
 * Home screen of the mobile identity app. It starts the shared host connection, shows the stored
 * card images in a horizontal strip, and shows a list of actions that depends on keystore PIN
 * state, biometric policy and connection state. Those actions, the options menu and the start
 * intent launch the various workflow screens. Connection broadcasts update the notEstablished and
 * initialising flags and rebuild the action list while the activity is started. The action list is
 * held as two parallel lists, labels and string resource ids, which are cleared and refilled
 * together and read by position in both the adapter and the click handler. pendingNetworkError
 * lets the no-network dialog and the automatic certificate renewal happen once per failure.
 */
package com.mideria.mcm;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mideria.IdentityAgent;
import com.mideria.PinBlockedException;
import com.mideria.PinNotSetException;
import com.mideria.cache.CardDeleter;
import com.mideria.dialog.CertificatesActivity;
import com.mideria.dialog.CompleteActivity;
import com.mideria.dialog.ProvisionDeviceOTPActivity;
import com.mideria.i18n.TranslateHelper;
import com.mideria.layout.ImageDecoder;
import com.mideria.layout.ImageScaler;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.KSAccess;
import com.mideria.myIDSecurityLibrary.NotRunningOnBackgroundThreadException;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.tickets.TicketActivity;
import com.mideria.tickets.TicketFlags;
import com.mideria.util.Logger;
import com.mideria.util.StringUtils;
import com.mideria.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle: onCreate registers the receiver and starts the host. onStart and onStop bracket the
 * started flag that gates receiver-driven refreshes. onResume rebuilds the whole screen. onDestroy
 * unregisters the receiver and, only when finishing, stops the host thread.
 */
public class MainActivity extends BaseWorkflowActivity {

    /**
     * Static, so it is shared by every MainActivity instance. Either this flag or
     * isKeystorePinLocked() makes the PIN-locked banner visible.
     */
    static boolean pinLocked;

    //-----------------------
    // CLASS VARIABLES
    //-----------------------

    private boolean started;
    /**
     * Set when a start intent or a user action has launched something; while it is true,
     * renewCertificateIfNeeded does not start a renewal. It is cleared again in onStop.
     */
    private boolean intentHandled; // Has an intent that was passed into onStart been processed?
    /**
     * Read by buildActionList: when true and a URL is set, the show-online-actions row appears and
     * the no-network dialog may be shown.
     */
    private boolean notEstablished; // Has the HostThread failed to establish a connection?
    /**
     * Set true when a connection attempt begins in initHostThread or reconnectServer, and false on
     * the Started broadcast.
     */
    private boolean initialising; // Is the HostThread still trying to initialise a connection?

    /**
     * Parallel to actionIds: index i of each list describes the same row, so both lists must be
     * added to and cleared together.
     */
    private List<String> actionLabels = new ArrayList<String>();
    /**
     * String resource ids act as action identifiers; the adapter and onActionItemClick compare
     * against R.string constants rather than labels, so translated text does not affect dispatch.
     */
    private List<Integer> actionIds = new ArrayList<Integer>();

    /**
     * True while a connection failure should still be reported. buildActionList shows the
     * no-network dialog once and clears it, a Valid state clears it, showOnlineActions uses it to
     * refuse overlapping reconnects, and renewCertificateIfNeeded requires it.
     */
    private boolean pendingNetworkError = false;

    //-----------------------
    // THREADS & BROADCAST RECEIVERS
    //-----------------------

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        // Handles the three actions registered in onCreate. On a Valid state change,
        // renewCertificateIfNeeded runs before the flags are cleared, so it still sees
        // pendingNetworkError set. NotEstablished marks the connection failed. Any other state is
        // also treated as failed and shows the version-not-supported screen. The read-URL action
        // is only logged.
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals("CommandThreadInitialisationStateChange")) {
                switch (ClientValidity.current()) {
                    case Valid:
                        renewCertificateIfNeeded();
                        notEstablished = false;
                        pendingNetworkError = false;
                        break;
                    case NotEstablished:
                        notEstablished = true;
                        break;
                    default:
                        notEstablished = true;
                        WorkflowControlActivity.showVersionNotSupported(MainActivity.this);
                        break;
                }
            } else if (intent.getAction().equals("CommandThreadInitialisationStarted")) {
                initialising = false;
            } else {
                Log.d("com.mideria.mcm", "Received read URL notification");
            }

            // The list is only rebuilt between onStart and onStop; while stopped, onResume's
            // refreshScreen rebuilds it on return.
            if (started)
                updateActionListView();
        }
    };

    //-----------------------
    // SUB CLASSES
    //-----------------------

    private class ActionListAdapter extends ArrayAdapter<String> {

        List<String> labels = null;

        List<Integer> ids = null;

        /**
         * The labels go to ArrayAdapter, so the row count follows labels' size; ids must have at
         * least as many entries, which refreshActionList keeps by filling both together.
         */
        ActionListAdapter(Context context, List<String> labels, List<Integer> ids) {
            super(context, R.layout.action_row, labels);
            this.labels = labels;
            this.ids = ids;
        }

        /**
         * Reuses convertView when one is supplied, but rebinds both the label and the spinner
         * every time, since a recycled row may have shown a different action. The spinner is
         * visible only for the connecting-to-server row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getLayoutInflater();
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.action_row, parent, false);
            }

            TextView action_row_label = (TextView) convertView.findViewById(R.id.action_row_label);
            ImageView spinner = (ImageView) convertView.findViewById(R.id.myProgressView1);

            action_row_label.setText(this.labels.get(position));

            if (this.ids.get(position).intValue() == R.string.action_list_ConnectingToServer) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.INVISIBLE);
            }

            return (convertView);
        }


    }

    //-----------------------
    // ACTIVITY RESULT EVENT HANDLER
    //-----------------------

    private final int requestAdvancedOptions = 1;
    private final int requestServerUrl = 3;
    private final int requestProvisionOtp = 5;

    /**
     * Results are acted on only when data is present and the result is RESULT_OK; cancelled or
     * empty results are ignored. The start_state extra defaults to -1, which matches no enum
     * ordinal, so a missing extra does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        int startActivity;

        switch (requestCode) {
            case requestAdvancedOptions:
                if (data != null && resultCode == RESULT_OK) {

                    // Get start activity from completing options
                    startActivity = data.getIntExtra("com.mideria.mcm.start_state", -1);

                    if (startActivity == IntentExtras.ActivityCode.REMOVE_IDENTITY.ordinal()) {

                        // Advanced options removed the identity, so the keystore state is reset
                        HostThreadWrapper.getInstance().resetKeystore(getContentResolver());
                        showRemoveSuccess();

                    } else if (startActivity == IntentExtras.ActivityCode.START_MANUAL_DEVICE_PROVISION.ordinal()) {
                        startWorkflowFromIntent(data);
                    }
                }
                break;

            case requestServerUrl:
                if (data != null && resultCode == RESULT_OK) {

                    String url = data.getStringExtra(IntentExtras.url);
                    // The URL is stored before connectHostThread so the reconnect uses the new
                    // address.
                    HostThreadWrapper.getInstance().getWorkflowProperties().setUrl(url);

                    // Restart the connection
                    HostThreadWrapper.getInstance().connectHostThread();
                }
                break;
            case requestProvisionOtp:
                if (data != null && resultCode == RESULT_OK) {

                    startWorkflowFromIntent(data);
                }
                break;
        }
    }

    //-----------------------
    // GENERAL FUNCTIONS
    //-----------------------

    private void startAssistedUnlockPin() {
        // WorkflowControlActivity is started with StartMode 9; the other launchers in this class
        // use 6, 7, 8 and 10.
        Intent intent = new Intent(this, WorkflowControlActivity.class);
        intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 9);
        startActivity(intent);
    }

    private void startCertificateRenewal() {
        // Runs on the host thread through startGetJobsWorkflow with an empty argument.
        getHostThread().startGetJobsWorkflow("");
    }

    /**
     * The theme is set before the content view is inflated so that the action bar uses it. The
     * receiver is registered before initHostThread so broadcasts from the starting connection
     * reach it. started and intentHandled are reset before initHostThread, which may handle the
     * start intent and set intentHandled. pendingNetworkError is then armed only when a keystore
     * exists, so a later failure can be reported and a renewal retried.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        this.setTheme(com.mideria.mcm.R.style.CustomActionBarTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Log.d("com.mideria.mcm", "Starting MainActivity");

        IntentFilter filter = new IntentFilter("CommandThreadInitialisationReadURL");
        filter.addAction("CommandThreadInitialisationStateChange");
        filter.addAction("CommandThreadInitialisationStarted");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filter);

        started = false;
        intentHandled = false;
        initHostThread();

        bindLabels();
        loadLocalCards();
        pendingNetworkError = HostThreadWrapper.isKeystoreSupported();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The receiver is unregistered on every destroy, including configuration changes, but the host
     * thread is only asked to stop and interrupted when the activity is really finishing.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);

        if (isFinishing()) {
            HostThread thread = getHostThread();

            if (thread != null) {
                thread.requestStop();
                thread.interrupt();
                thread.interrupt();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleStartIntent(intent);
    }

    /**
     * Every branch returns false. About and state info fall through to the shared startActivity at
     * the end. Set-server-url waits for a result that is handled under requestServerUrl. Unknown
     * ids are logged and ignored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            case R.id.menu_about:
                intent = new Intent(this, AboutActivity.class);
                break;

            case R.id.menu_set_server_url:
                intent = new Intent(this, ServerUrlActivity.class);
                intent.putExtra(IntentExtras.url, HostThreadWrapper.getInstance().getWorkflowProperties().getUrl());
                startActivityForResult(intent, requestServerUrl);
                return (false);

            case R.id.menu_state_info:
                intent = new Intent(this, AppStateInfoActivity.class);
                break;

            case R.id.menu_manual_certificate_renewal:
                // Manual renewal needs a server URL; without one the user only sees a toast.
                if (HostThreadWrapper.getInstance().getWorkflowProperties().hasUrl()) {

                    startCertificateRenewal();

                } else {
                    // Tell the user to ensure the URL is set
                    Logger.showLongToast(this, TranslateHelper.translateFromThreadWithId(getHostThread(), "891084", R.string.server_url_undefined));
                }
                return (false);

            default:
                Logger.error("Unhandled option item ID");
                return (false);

        }

        startActivity(intent);

        return (false);
    }

    /**
     * Each optional item is shown only when its TicketFlags switch is on, and its title is set
     * from a translation id only in that case. The guard item is only hidden, never retitled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ok = super.onPrepareOptionsMenu(menu);

        MenuItem setServerUrlMI = menu.findItem(R.id.menu_set_server_url);
        MenuItem stateInfoMI = menu.findItem(R.id.menu_state_info);
        MenuItem manualCertificateRenewalMI = menu.findItem(R.id.menu_manual_certificate_renewal);
        MenuItem aboutMI = menu.findItem(R.id.menu_about);

        if (TicketFlags.showDebugLog) {
            TranslateHelper.setMenuTitle(setServerUrlMI, getHostThread(), "891077");
            setServerUrlMI.setVisible(true);
        } else {
            setServerUrlMI.setVisible(false);
        }

        if (TicketFlags.enableCardImage) {
            TranslateHelper.setMenuTitle(stateInfoMI, getHostThread(), "891113");
            stateInfoMI.setVisible(true);
        } else {
            stateInfoMI.setVisible(false);
        }

        if (TicketFlags.enableSupportMenu) {
            TranslateHelper.setMenuTitle(manualCertificateRenewalMI, getHostThread(), "891018");
            manualCertificateRenewalMI.setVisible(true);
        } else {
            manualCertificateRenewalMI.setVisible(false);
        }

        if (TicketFlags.aboutMenuEnabled) {
            TranslateHelper.setMenuTitle(aboutMI, getHostThread(), "891110");
            aboutMI.setVisible(true);
        } else {
            aboutMI.setVisible(false);
        }

        if (!TicketFlags.guardMenuEnabled) {
            menu.findItem(R.id.menu_guard).setVisible(false);
        }

        return (ok);
    }

    @Override
    protected void onResume() {
        // Rebuilds the actions and the card strip each time the screen returns. It also re-enables
        // the action list, which onActionItemClick disables before it launches another screen.
        super.onResume();

        Logger.log("+onResume");
        refreshScreen();

        setActionListEnabled(true);

        Logger.log("-onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Enables receiver-driven refreshes and makes renewCertificateIfNeeded eligible to run.
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        started = false;
        // Clearing intentHandled lets a later Valid state, once the screen is started again,
        // trigger an automatic renewal.
        intentHandled = false;
    }

    //-----------------------
    // UTILITY FUNCTIONS
    //-----------------------

    private void updatePinLockedView() {
        // When hidden, the banner keeps a 1-pixel height with weight 0 instead of being removed,
        // so it takes almost no space; when shown, it wraps its text.
        LinearLayout.LayoutParams layoutParams;

        // The static flag and the keystore check are ORed, so either one shows the banner.
        if (pinLocked || isKeystorePinLocked()) {

            pinLockedView.setVisibility(View.VISIBLE);

            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        } else {

            pinLockedView.setVisibility(View.INVISIBLE);

            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1, 0.0F);
        }

        pinLockedView.setLayoutParams(layoutParams);
        pinLockedView.refreshDrawableState();
        pinLockedView.invalidate();

        // the next line isn't normal practice - the screen should not
        // need invalidating in this manner!
        getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
    }

    /**
     * True only when a keystore is supported, a password exists and no PIN attempts remain; the
     * checks short-circuit in that order.
     */
    private Boolean isKeystorePinLocked() {

        return HostThreadWrapper.isKeystoreSupported()
                && HostJavaSecureKeystore.existsPassword()
                && HostJavaSecureKeystore.noAttemptsRemaining();
    }

    /**
     * A value of -1 means the intent has no start_state extra; then QR provisioning starts only if
     * no keystore exists. Any other value marks the intent handled, which suppresses automatic
     * renewal, and is mapped to an ActivityCode by ordinal. For example, START_EMAIL_CONFIGURATION
     * stores the URL and an optional language and then reconnects.
     */
    private void handleStartIntent(Intent intent) {

        int startActivity = intent.getIntExtra("com.mideria.mcm.start_state", -1);

        if (startActivity == -1) {
            provisionIfNoIdentity();
        } else {
            intentHandled = true;

            IntentExtras.ActivityCode activityCode = IntentExtras.ActivityCode.fromOrdinal(startActivity);

            switch (activityCode) {
                case START_EMAIL_CONFIGURATION:
                    WorkflowProperties workflowProperties = HostThreadWrapper.getInstance().getWorkflowProperties();
                    // The URL is set even when the extra is absent, in which case getStringExtra
                    // yields null.
                    workflowProperties.setUrl(intent.getStringExtra(IntentExtras.url));
                    if (intent.hasExtra(IntentExtras.lang)) {
                        workflowProperties.setLanguage(intent.getStringExtra(IntentExtras.lang));
                    }
                    // The connection is restarted after the properties change so the new URL and
                    // language are used.
                    HostThreadWrapper.getInstance().connectHostThread();
                    break;

                case START_SMS_DEVICE_PROVISION:
                case START_EMAIL_COLLECT_CERT:
                case START_EMAIL_COLLECT_CERT_WITH_OTP:
                    startWorkflowFromIntent(intent);
                    break;

                case START_SMS_CERT_RENEWAL:
                case START_EMAIL_COLLECT_UPDATES:
                    Intent collectIntent = new Intent(this, WorkflowControlActivity.class);
                    // SMS certificate renewal and email collect-updates share StartMode 7 with the
                    // email parameter.
                    collectIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1", "email");
                    collectIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 7);
                    startActivity(collectIntent);

                    break;

                case START_EMAIL_COLLECT_CERT_NO_OTP:
                    // Get One-time password
                    Intent otpIntent = new Intent(this, ProvisionDeviceOTPActivity.class);
                    // Every extra of the incoming intent is forwarded; the OTP screen's result
                    // comes back under requestProvisionOtp and is passed to
                    // startWorkflowFromIntent.
                    otpIntent.putExtras(intent);
                    startActivityForResult(otpIntent, requestProvisionOtp);
                    break;

                default:
                    Log.w("MainActivity", StringUtils.format("Unexpected message type: {0}", startActivity));
                    break;
            }
        }
    }

    private void setActionListEnabled(boolean isEnabled) {
        ListView actionList = (ListView) this.findViewById(R.id.listViewActions);

        actionList.setEnabled(isEnabled);
    }

    /**
     * The list is disabled first to block repeated taps. Only the URL-dependent branches re-enable
     * it here; the others rely on onResume when the user returns. Dispatch is by resource id from
     * actionIds, so position must index the same lists the adapter was built from. The first six
     * ids work without a server URL. Unlock PIN and show-online need one; without it the
     * URL-undefined dialog appears. Unlock PIN returns early, leaving the list disabled until
     * onResume.
     */
    private void onActionItemClick(AdapterView<?> parent, View view, int position, long id) {
        setActionListEnabled(false);

        int actionId = actionIds.get(position);
        Intent intent;

        // Records that the user started something, which stops an automatic renewal on the next
        // Valid state.
        intentHandled = true;

        if (actionId == R.string.action_list_QRProvisionMobileIdentity) {
            startQrProvisioning();
        } else if (actionId == R.string.action_list_AssistedUnlockPin) {
            startAssistedUnlockPin();
        } else if (actionId == R.string.advanced_options) {
            Intent advancedOptionsIntent = new Intent(this, AdvancedOptionsActivity.class);
            startActivityForResult(advancedOptionsIntent, requestAdvancedOptions);
        } else if (actionId == R.string.action_list_ViewMyCertificates) {

            intent = new Intent(this, CertificatesActivity.class);
            startActivity(intent);

        } else if (actionId == R.string.action_list_FingerprintSetup) {

            intent = new Intent(this, WorkflowControlActivity.class);
            intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 10);
            startActivity(intent);

        } else if (actionId == R.string.action_list_ChangePin) {
            // Runs the PIN change on the AsyncTask's background thread, with this activity as its
            // Context.
            ChangePinTask cpt = new ChangePinTask();

            cpt.execute(this);
        } else if (HostThreadWrapper.getInstance().getWorkflowProperties().hasUrl()) {

            if (actionId == R.string.action_list_UnlockPin) {
                startUnlockPin();
                return;
            } else if (actionId == R.string.action_list_ShowOnlineActions) {
                showOnlineActions();
            }

            setActionListEnabled(true);
        } else {
            // Server address undefined
            showServerUrlUndefined();
            setActionListEnabled(true);
        }
    }

    //--------------------------------------------------------
    // Displays a simple dialog message
    //--------------------------------------------------------

    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        centreDialogText(alertDialog);
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setContentDescription("Okay button");

    }

    /**
     * Static, so it holds no activity reference beyond the Context passed to execute. Library
     * exceptions are caught and their stack traces printed, so a failed change reaches no caller.
     */
    private static class ChangePinTask extends AsyncTask<Context, Void, Void> {

        protected Void runChangePin(Context... params) {
            try {
                IdentityAgent.changePin(params[0], null);
            } catch (InvalidContextException | NotRunningOnBackgroundThreadException |
                    UnlicencedException | PinNotSetException | PinBlockedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Context... params) {
            return this.runChangePin(params);
        }
    }

    /**
     * A yes/no dialog appears only in test mode with a non-negative position. Only the positive
     * button deletes; the negative button matches no case in the switch. The return value says
     * whether the dialog was shown. position is captured by the dialog listener, so it must stay
     * effectively final.
     */
    private boolean onCardLongPress(View view, int position) {
        // Card deletion is only allowed if the system is in test mode

        boolean handled = false;

        if (TicketFlags.testMode && position >= 0) {
            Logger.log("ticket item long click " + position);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            deleteCard(position);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.activity_home_remove_card)).
                    setPositiveButton(this.getResources().getString(R.string.btn_yes), dialogClickListener).
                    setNegativeButton(this.getResources().getString(R.string.btn_no), dialogClickListener).show();

            handled = true;
        }

        return (handled);
    }

    /**
     * Clears the failure flag and marks the connection as initialising before asking the wrapper
     * to reconnect; the outcome arrives later through connectionReceiver.
     */
    private void reconnectServer() {
        notEstablished = false;
        initialising = true;

        HostThreadWrapper.getInstance().connectHostThread(); // Forces the thread to try and reconnect
    }

    /**
     * The card strip is reloaded only when removeCard reports success. The position counts card
     * layouts across all identities, as assigned by loadLocalCards.
     */
    private void deleteCard(int position) {
        CardDeleter cardDeleter = new CardDeleter(this, TicketFlags.useExternalStorage);

        if (cardDeleter.removeCard(position)) {
            loadLocalCards();
        }
    }

    /**
     * position is the card's index within the identity's layouts, as TicketActivity counts it.
     */
    private void openTicket(int position, String identity) {
        Logger.log("card item click " + position);

        Intent intent = new Intent(this, TicketActivity.class);
        intent.putExtra(IntentExtras.position, position);
        intent.putExtra(IntentExtras.currentIdentity, identity);
        // Cards opened from this screen always ask for the secure key chain.
        intent.putExtra(IntentExtras.useSecureKeyChain, true);
        startActivity(intent);
    }

    /**
     * Every extra of the source intent is copied and then StartMode is set to 6, so any StartMode
     * already present in the source is overwritten.
     */
    private void startWorkflowFromIntent(Intent intent) {
        // Start workflow activity with correct extras
        Intent collectIntent = new Intent(this, WorkflowControlActivity.class);
        collectIntent.putExtras(intent);
        collectIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 6);
        startActivity(collectIntent);
    }

    private void provisionIfNoIdentity() {
        // If there is no identity start the QR provisioning workflow
        if (!HostThreadWrapper.isKeystoreSupported()) {
            startQrProvisioning();
        }
    }

    /**
     * All four conditions must hold: a keystore exists, a failure is pending, the activity is
     * between onStart and onStop, and nothing has already been launched. Example: a keystore
     * exists, so onCreate set pendingNetworkError. The first Valid broadcast while started, with
     * no handled intent, runs a renewal; the receiver then clears the flag so later Valid
     * broadcasts do not.
     */
    private void renewCertificateIfNeeded() {
        // Restart the certificate renewal job if needed
        if (HostThreadWrapper.isKeystoreSupported() &&
                pendingNetworkError &&
                started &&
                !intentHandled) {

            startCertificateRenewal();
        }
    }

    /**
     * If the library is unlicensed, this logs and returns before marking the thread started or
     * handling the start intent, so initialising stays false. Otherwise the launching intent is
     * processed only after start succeeds.
     */
    private void initHostThread() {
        HostThreadWrapper hostThread = HostThreadWrapper.getInstance();

        notEstablished = false;

        try {
            hostThread.start(this);
        } catch (UnlicencedException ule) {
            // Can't function without Mobile Identity Library
            Logger.error("Failed to initialise activity because " + ule.getLocalizedMessage());
            return;
        }

        initialising = true;
        hostThread.setStarted(true);

        handleStartIntent(getIntent());
    }

    /**
     * Assigned in initActionBarViews, which must run before bindLabels sets their text and before
     * any action or card update uses them.
     */
    TextView ticketsTitle, ticketsNone, actionsTitle, actionsNone, cardsTitle, cardsNone, pinLockedView;

    /**
     * The custom action bar view is installed before the title lookup, and the section views are
     * cached in fields for the later updates.
     */
    private void initActionBarViews() {
        String authenticate_mobile_text = TranslateHelper.translateFromThreadWithId(getHostThread(), "891200", R.string.title_activity_ticket_collect);

        this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getActionBar().setCustomView(R.layout.custom_action_bar);

        // Get the common title view and set the text
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(authenticate_mobile_text);

        cardsTitle = (TextView) findViewById(R.id.textViewCards);
        cardsNone = (TextView) findViewById(R.id.textViewCardsNone);
        actionsTitle = (TextView) findViewById(R.id.textViewActions);
        actionsNone = (TextView) findViewById(R.id.textViewActionsNone);
        pinLockedView = (TextView) findViewById(R.id.textViewPinLocked);
    }

    private void showRemoveSuccess() {
        Intent intent = new Intent(this, CompleteActivity.class);
        intent.putExtra("CaptionText", TranslateHelper.translateFromThreadWithId(getHostThread(), "891446", R.string.successfully_removed_identity));
        startActivity(intent);
    }

    /**
     * Appends to the lists that refreshActionList has just cleared. QR provisioning is always
     * first and advanced options always last. With a keystore and a PIN, a locked PIN adds server
     * unlock (only when the client is Valid) plus assisted unlock, while an unlocked PIN adds
     * change PIN. Example: keystore present, PIN locked, client NotEstablished, URL set and
     * notEstablished false give QR, assisted unlock, certificates, connecting to server and
     * advanced options.
     */
    private void buildActionList() {
        this.actionLabels.add(TranslationKeys.getActionListTitle(R.string.action_list_QRProvisionMobileIdentity));
        MainActivity.this.actionIds.add(R.string.action_list_QRProvisionMobileIdentity);

        // See what sort of keystore we have (if any) and display actions accordingly

        if (HostThreadWrapper.isKeystoreSupported()) {
            if (HostJavaSecureKeystore.existsPassword()) {
                if (HostJavaSecureKeystore.noAttemptsRemaining()) {
                    if (ClientValidity.current() == ClientValidity.Valid)
                    // The PIN is locked - offer ability to unlock with server help
                    {
                        this.actionLabels.add(TranslationKeys.getActionListTitle(R.string.action_list_UnlockPin));
                        MainActivity.this.actionIds.add(R.string.action_list_UnlockPin);
                    }

                    this.actionLabels.add(TranslationKeys.getActionListTitle(R.string.action_list_AssistedUnlockPin));
                    MainActivity.this.actionIds.add(R.string.action_list_AssistedUnlockPin);
                } else {
                    // The PIN is not locked - offer ability to change PIN
                    this.actionLabels.add(TranslationKeys.getActionListTitle(R.string.action_list_ChangePin));
                    MainActivity.this.actionIds.add(R.string.action_list_ChangePin);
                }
            }

            // Offer the ability to see all certificates and their status offline

            this.actionLabels.add(TranslateHelper.translateFromThreadWithId(getHostThread(), "891414", R.string.action_list_ViewMyCertificates));
            MainActivity.this.actionIds.add(R.string.action_list_ViewMyCertificates);
        }

        // Fingerprint setup is offered only when biometrics are allowed and meet policy, no
        // biometric key exists yet, and the PIN is set and not locked.
        if (HostJavaSecureKeystore.touchIDAllowed() &&
                !HostJavaSecureKeystore.hasTouchIDEncryptedKey() &&
                HostJavaSecureKeystore.existsPassword() &&
                !HostJavaSecureKeystore.noAttemptsRemaining() &&
                HostJavaSecureKeystore.checkAndroidBiometricAgainstPolicy()) {
            this.actionLabels.add(TranslateHelper.translateFromThreadWithId(getHostThread(), "2000020", R.string.action_list_FingerprintSetup));
            MainActivity.this.actionIds.add(R.string.action_list_FingerprintSetup);
        }

        // Handle the connection status and show actions accordingly

        if (HostThreadWrapper.getInstance().getWorkflowProperties().hasUrl()) {

            // There is a URL defined

            if (notEstablished) {
                // The connection is not established
                String showOnlineText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891355", R.string.action_list_ShowOnlineActions);
                this.actionLabels.add(showOnlineText);
                MainActivity.this.actionIds.add(R.string.action_list_ShowOnlineActions);

                // Notify the user once about the failed connection attempt and reset the
                // 'pendingNetworkError' flag.

                if (pendingNetworkError) {
                    // The flag is cleared before the dialog is shown, so a rebuild while the
                    // dialog is open does not show a second one.
                    pendingNetworkError = false;

                    showMessageDialog(TranslateHelper.translateFromThreadWithId(getHostThread(), "891357", R.string.action_list_NoNetworkConnection),
                            TranslateHelper.translateFromThreadWithId(getHostThread(), "891358", R.string.action_list_NoNetworkConnectionMessage));
                }
            } else {
                // See if we are trying to establish the connection

                if (ClientValidity.current() == ClientValidity.NotEstablished) {
                    // The connection is in the process of being established
                    String connectingToServerText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891356", R.string.action_list_ConnectingToServer);
                    this.actionLabels.add(connectingToServerText);
                    MainActivity.this.actionIds.add(R.string.action_list_ConnectingToServer);
                }
            }
        }

        String advancedOptionsText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891380", R.string.advanced_options);
        this.actionLabels.add(advancedOptionsText);
        MainActivity.this.actionIds.add(R.string.advanced_options);
    }

    /**
     * Clears both lists together so they stay aligned. With admin options on, a fixed five-entry
     * list replaces the state-dependent one and buildActionList is skipped. The PIN banner is
     * updated either way.
     */
    private void refreshActionList() {
        updatePinLockedView();
        this.actionLabels.clear();
        this.actionIds.clear();

        if (TicketFlags.enableAdminOptions) {

            this.actionLabels.add(TranslationKeys.getActionListTitle(R.string.action_list_QRProvisionMobileIdentity));
            MainActivity.this.actionIds.add(R.string.action_list_QRProvisionMobileIdentity);
            this.actionLabels.add(TranslationKeys.getActionListTitle(R.string.action_list_UnlockPin));
            MainActivity.this.actionIds.add(R.string.action_list_UnlockPin);
            this.actionLabels.add(TranslationKeys.getActionListTitle(R.string.action_list_AssistedUnlockPin));
            MainActivity.this.actionIds.add(R.string.action_list_AssistedUnlockPin);

            this.actionLabels.add(TranslateHelper.translateFromThreadWithId(getHostThread(), "891414", R.string.action_list_ViewMyCertificates));
            MainActivity.this.actionIds.add(R.string.action_list_ViewMyCertificates);

            String advancedOptionsText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891380", R.string.advanced_options);
            this.actionLabels.add(advancedOptionsText);
            MainActivity.this.actionIds.add(R.string.advanced_options);

            return;
        }

        buildActionList();
    }

    private void bindLabels() {

        // Must run first, because it assigns the views whose text is set below.
        initActionBarViews();

        TranslateHelper.setViewText(cardsTitle, getHostThread(), "2000032", R.string.home_title_id);
        TranslateHelper.setViewText(cardsNone, getHostThread(), "891101", R.string.home_cards_none);
        TranslateHelper.setViewText(ticketsTitle, getHostThread(), "891102", R.string.home_title_tickets);
        TranslateHelper.setViewText(ticketsNone, getHostThread(), "891103", R.string.home_tickets_none);
        TranslateHelper.setViewText(actionsTitle, getHostThread(), "891104", R.string.home_title_actions);
        TranslateHelper.setViewText(actionsNone, getHostThread(), "891105", R.string.home_actions_none);
        TranslateHelper.setViewText(pinLockedView, getHostThread(), "891106", R.string.home_pin_locked);
    }

    /**
     * Each rebuild sets a new adapter over the same list objects. When the lists are empty, the
     * old adapter and click listener are left in place, and the list is hidden in favour of the
     * none text. INVISIBLE keeps the hidden view's space in the layout.
     */
    private void updateActionListView() {
        refreshActionList();

        ActionListAdapter actionAdapter;
        ListView listView = (ListView) this.findViewById(R.id.listViewActions);

        if (this.actionLabels != null && this.actionLabels.size() > 0) {
            actionAdapter = new ActionListAdapter(this, this.actionLabels, this.actionIds);
            listView.setAdapter(actionAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onActionItemClick(parent, view, position, id);
                }
            });
        }

        // this hides the actions if none present and displays 'none' string
        if (this.actionLabels == null || this.actionLabels.size() == 0) {
            actionsNone.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            actionsNone.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshScreen() {
        updateActionListView();
        loadLocalCards();
    }

    private void showServerUrlUndefined() {

        // Each string is looked up by its id with a resource string alongside it.
        String title = TranslateHelper.translateFromThreadWithId(getHostThread(), "891071", R.string.server_url_undefined_title);
        String message = TranslateHelper.translateFromThreadWithId(getHostThread(), "891084", R.string.server_url_undefined);
        String ok = TranslateHelper.translateFromThreadWithId(getHostThread(), "891507", R.string.btn_ok);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
        // Centring happens after show(), on the dialog that show() returns.
        centreDialogText(dialog);
    }

    /**
     * Each identity's cardData string holds one or more layouts, each ending in the closing
     * cardLayout tag. The loop cuts the string into consecutive pieces that each end with that tag
     * and renders each piece at 536 by 846. Example: for identities with 2 and 1 layouts,
     * currentIndex runs 0, 1 and then 2. The third card opens position 2 - 2 = 0 of its identity,
     * while its long press passes 2.
     */
    private void loadLocalCards() {
        Logger.log("read local cards");

        List<KSAccess.CardDataAndIdentity> cardDataAndIdList = HostJavaSecureKeystore.getCardDataAndIdentities();

        View cards = findViewById(R.id.horizontalScrollViewCards);
        // If there are no cards, the scroll view is hidden and its old views are not removed, and
        // cardsNone is shown instead.
        ViewUtils.setVisibility(cardDataAndIdList.size() > 0, cards);
        ViewUtils.setVisibility(cardDataAndIdList.size() == 0, this.cardsNone);

        if (cardDataAndIdList.size() > 0) {
            LinearLayout cardLayout = (LinearLayout) findViewById(R.id.cardLayout);

            // Old images are removed only when there are cards to show.
            cardLayout.removeAllViews();

            int currentIndex = 0;

            for (KSAccess.CardDataAndIdentity cardData : cardDataAndIdList) {
                // TicketActivity counts a card's position within its own identity's layouts.
                final int identityStartIndex = currentIndex;

                // Extract data for each card from this string

                String searchTag = "</cardLayout>";
                int startPos = 0;
                // Text after the last closing tag is ignored; an identity whose string lacks the
                // tag adds no cards.
                int endPos = cardData.cardData.indexOf(searchTag, 0);

                while (endPos != -1) {
                    // endPos is moved past the tag so the substring includes it and the next
                    // search starts after it.
                    endPos += searchTag.length();

                    Bitmap card = ImageDecoder.decode(ImageScaler.scale(cardData.cardData.substring(startPos, endPos), 536, 846), 536, 846);

                    if (card != null) {
                        ImageView cardImage = new ImageView(this);

                        cardImage.setImageBitmap(card);
                        cardImage.setScaleType(ImageView.ScaleType.FIT_START);
                        cardImage.setPadding(5, 0, 0, 0);
                        cardImage.setAdjustViewBounds(true);
                        cardImage.setContentDescription(TranslateHelper.translateFromThread(getHostThread(), "2000036"));
                        cardImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        // Make a local copy of the identity for this card
                        final String localIdentity = cardData.identity;
                        // Copied into final locals because the anonymous listeners capture them
                        // while currentIndex keeps changing.
                        final int index = currentIndex;

                        cardImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Converts the running index to the card's position within its own
                                // identity.
                                MainActivity.this.openTicket(index - identityStartIndex, localIdentity);
                            }
                        });

                        cardImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                MainActivity.this.onCardLongPress(v, index);
                                return true;
                            }
                        });

                        cardLayout.addView(cardImage);
                    } else {
                        Logger.error("card/ticket bmp could not be drawn");
                    }

                    // Advances even when a bitmap fails to decode, so indices stay tied to layouts
                    // rather than to the images shown.
                    currentIndex++;

                    startPos = endPos;
                    endPos = cardData.cardData.indexOf(searchTag, startPos);
                }
            }

            Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            // The fade-in runs on every reload that has cards.
            cards.startAnimation(myFadeInAnimation);
        }

        // A line is appended to the state info on every call, whether or not cards were found.
        HostThreadWrapper.getInstance().getStateInfo().add("Mobile identity found: " + HostThreadWrapper.isKeystoreSupported());
    }

    /**
     * Both library exceptions are caught with no action, so a failure leaves the screen as it was.
     */
    private void startQrProvisioning() {
        try {
            IdentityAgent.provisionIdFromQRCode(this, null);
        } catch (InvalidContextException ice) {
        } catch (UnlicencedException ue) {
        }
    }

    /**
     * pendingNetworkError also serves as an in-progress guard: a second tap while it is set
     * returns at once. Setting it before reconnecting lets buildActionList report the next failure
     * once. The list and cards are refreshed straight away, then a renewal is requested.
     */
    private void showOnlineActions() {
        // If we're already trying to reconnect then exit
        if (pendingNetworkError)
            return;
        else
            pendingNetworkError = true;

        reconnectServer();

        updateActionListView();
        loadLocalCards();

        startCertificateRenewal();
    }

    private void startUnlockPin() {

        // WorkflowControlActivity is started with StartMode 8, the server-assisted PIN unlock
        // chosen from the action list.
        Intent intent = new Intent(this, WorkflowControlActivity.class);
        intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 8);
        startActivity(intent);
    }
}
