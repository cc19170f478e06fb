package com.mideria.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WaitingForValidClientActivity extends SpinnerAnimationActivity implements View.OnClickListener {

    // If the command thread initialization fails this view retries bringing up the communications asynchronously
    // This receiver handles both outcomes, distinguished by the intent action
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Once a cancel has been confirmed, every later broadcast is ignored.
            if (!cancelled) {

                if (active) {

                    if (intent.getAction().equals("NetworkExceptionNotification")) {
                        // Result 3 returns the notification intent itself as the result data.
                        WaitingForValidClientActivity.this.setResult(3, intent);
                    } else {
                        // The host is not initialised yet, so the screen shows the connectivity
                        // texts with cancel and a retry is scheduled. The return keeps the
                        // receiver registered and the activity open.
                        if (!HostThread.isClientEstablished()) {
                            Log.d("com.mideria.mcm", "Waiting for ten seconds");
                            initializing = false;
                            updateStatus();
                            scheduleRetry(context);
                            return;
                        } else {
                            if (!HostThread.isClientValid()) {
                                // Result 2 reports a client that is not valid.
                                WaitingForValidClientActivity.this.setResult(2);
                            } else {
                                // Pass on the collect updates parameter, if there is one
                                Intent resultIntent = null;
                                String callbackExtraValue = getIntent().getStringExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1");
                                // The parameter is forwarded only when it is non-empty. Otherwise
                                // the result carries no data.
                                if (callbackExtraValue != null && !callbackExtraValue.isEmpty()) {
                                    resultIntent = new Intent();
                                    resultIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1", callbackExtraValue);
                                }

                                WaitingForValidClientActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                            }

                        }
                    }
                    // One unregister removes both filter registrations made in onStart.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                    WaitingForValidClientActivity.this.finish();
                } else { // Not active any more, so the reconnection is done in onStart

                    // While stopped, the result is not acted on. onStart reconnects instead.
                    reconnectPending = true;
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

                }

            }
        }
    };
    // Read and written by the retry on the executor thread too
    private volatile boolean cancelled;
    private boolean initializing;
    private volatile boolean active;
    private volatile boolean reconnectPending;
    private Button cancelButton;
    private TextView headerView;
    private TextView subHeaderView;
    private ScheduledThreadPoolExecutor retryExecutor;
    /**
     * The retry runs on the executor thread ten seconds later.
     */
    private void scheduleRetry(final Context context) {
        retryExecutor.schedule(new Runnable() {

            @Override
            public void run() {
                // Cancel may be confirmed during the wait, so the flag is checked again.
                if (!cancelled) {
                    if (active) {
                        Log.d("com.mideria.mcm", "Waited ten seconds, now trying again");
                        // The outcome of this attempt arrives later as another broadcast to the
                        // receiver.
                        HostThreadWrapper.getInstance().connectHostThread();
                    } else { // Not active any more, so the reconnection is done in onStart
                        // If stopped by now, the reconnect is left to onStart.
                        reconnectPending = true;
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                    }
                }

            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * While initializing, cancel is hidden. Otherwise the connectivity texts show and cancel is
     * offered.
     */
    private void updateStatus() {
        // The retained state chooses the texts and whether the cancel button is shown
        if (initializing) {
            headerView.setText(TranslateHelper.translateFromThreadWithId(getHostThread(), "891321", R.string.text_please_wait));
            subHeaderView.setText(TranslateHelper.translateFromThreadWithId(getHostThread(), "891066", R.string.initializing));
            cancelButton.setVisibility(View.GONE);
        } else {
            headerView.setText(TranslateHelper.translateFromThreadWithId(getHostThread(), "891442", R.string.ensureNetworkConnectivity));
            subHeaderView.setText(TranslateHelper.translateFromThreadWithId(getHostThread(), "2000022", R.string.attemptingToConnect));
            cancelButton.setVisibility(View.VISIBLE);
        }

    }

    private void confirmCancel() {
        String title = TranslateHelper.translateFromThreadWithId(getHostThread(), "891505", R.string.btn_cancel);
        String promptText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891204", R.string.default_cancel_prompt);
        String yesButton = TranslateHelper.translateFromThreadWithId(getHostThread(), "891508", R.string.btn_yes);
        String noButton = TranslateHelper.translateFromThreadWithId(getHostThread(), "891509", R.string.btn_no);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) { // Yes was clicked, so cancel confirmed
                    // The flag is set before the executor is shut down and the activity finishes,
                    // so a broadcast or retry arriving later does nothing. shutdownNow also drops
                    // any pending retry, and the receiver is unregistered so it does not outlive
                    // the activity.
                    cancelled = true;
                    retryExecutor.shutdownNow();
                    LocalBroadcastManager.getInstance(WaitingForValidClientActivity.this).unregisterReceiver(receiver);
                    WaitingForValidClientActivity.this.setResult(Activity.RESULT_CANCELED);
                    WaitingForValidClientActivity.this.finish();
                }
                // Both buttons close the dialog, and "No" leaves the wait running.
                dialog.cancel();
            }
        };
        AlertDialog dialog = builder.setMessage(promptText)
                .setPositiveButton(yesButton, onClickListener)
                .setNegativeButton(noButton, onClickListener).show();

        centreDialogText(dialog);

    }

    /**
     * Called when the user presses back; does the same thing as onClick
     */
    @Override
    public void onBackPressed() {
        // Acts the same as the cancel button
        confirmCancel();
    }

    /**
     * For implementing the cancellation
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.backToMenuBtn || id == R.id.cancelBtn) {
            confirmCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_for_valid_client);
        getActionBar().hide();
        headerView = (TextView) findViewById(R.id.headerText);
        // Ensure network connectivity
        String txt = TranslateHelper.translateFromThreadWithId(getHostThread(), "891442", R.string.ensureNetworkConnectivity);
        headerView.setText(txt);
        subHeaderView = (TextView) findViewById(R.id.subHeaderText);
        // Attempting to reconnect...
        txt = TranslateHelper.translateFromThreadWithId(getHostThread(), "891443", R.string.attemptingReconnect);
        subHeaderView.setText(txt);

        ImageButton backButton = (ImageButton) findViewById(R.id.backToMenuBtn);
        backButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        txt = TranslateHelper.translateFromThreadWithId(getHostThread(), "891505", R.string.btn_cancel);
        cancelButton.setText(txt);
        cancelButton.setOnClickListener(this);
        setImageToRotate((ImageView) findViewById(R.id.imageToRotate));
        reconnectPending = false; // Just initialise it here
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is sent on every resume, not only the first.
        Intent intent = new Intent("WaitingForValidClientHasAppeared"); // This is a basic intent, all it tells the listeners is that this activity has appeared
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called when the activity becomes visible
     */
    @Override
    protected void onStart() {
        super.onStart();
        cancelled = false;
        // A fresh executor is made on each start because a shut-down executor rejects new tasks.
        retryExecutor = new ScheduledThreadPoolExecutor(1);

        active = true; // If true the system is only waiting for an attempt at connection to resolve one way or other
        // The receiver may still be registered from the last start, so it is dropped first and
        // each broadcast is handled once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("CommandThreadInitialisationStateChange"));
        // The same receiver handles both actions and tells them apart by the intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("NetworkExceptionNotification"));

        // A result or retry that arrived while stopped is turned into a reconnect here.
        if (reconnectPending) {
            HostThreadWrapper.getInstance().connectHostThread();
            reconnectPending = false; // Reset back to false again
        }

        // Every start shows the initializing status until the receiver reports that the host is
        // not initialised.
        initializing = true;
        updateStatus();
    }

    /**
     * Called when the activity is no longer visible
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The receiver stays registered while stopped, so a late result can still set
        // reconnectPending.
        active = false;
        initializing = false;
        // A retry already scheduled still runs; the executor's thread ends after it.
        retryExecutor.shutdown();
    }

}
