/*
 * Collects the user's PIN to turn on fingerprint sign-in and passes it to HostJavaSecureKeystore,
 * which checks it and enables biometrics in one call. The keyboard's Next action triggers
 * pinSubmit, and the keystore's integer result picks the next step. That step is either the
 * completion screen or a failure reported through clearPendingCallback followed by
 * startWorkflowControl. A wrong PIN keeps the user here with an attempts count until the keystore
 * reports that none are left. The back key and the back button both go through the base class's
 * cancel prompts.
 */
package com.mideria.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.FingerprintCallback.FingerprintResult;
import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.util.StringUtils;

public class EnableFingerprintActivity extends BaseWorkflowActivity implements
    View.OnClickListener
{
  /**
   * Set by initPinField during onCreate and set again by pinSubmit; isPinEntered and
   * showRemainingAttempts read it, so they rely on one of those having run first.
   */
  private EditText pinField = null;

  private boolean isPinEntered() {
    return !pinField.getText().toString().isEmpty();
  }

  /**
   * The caption depends on whether the host thread wrapper reports that it has started, so the
   * user sees either the plain completion text or the variant asking them to wait; the
   * WorkflowType extra tells CompleteActivity which workflow finished.
   */
  private void startCompleteActivity() {
    Intent intent = new Intent(this, CompleteActivity.class);
    if (HostThreadWrapper.getInstance().isStarted()) {
      intent.putExtra("CaptionText",TranslateHelper.translateFromThreadWithId(getHostThread(), "891439", R.string.fingerprint_setup_complete));
    } else {
      intent.putExtra("CaptionText",TranslateHelper.translateFromThreadWithId(getHostThread(), "2000021", R.string.fingerprint_setup_complete_please_wait));
    }
    intent.putExtra("WorkflowType", "WorkflowTypeEnableFingerprint");
    startActivity(intent);
  }

  /**
   * The lock and policy paths, like finishWithCancel, first settle the pending callback with their
   * own FingerprintResult and only then hand control to the workflow.
   */
  private void showPinLockedError() {
    clearPendingCallback(FingerprintResult.PinLocked);
    startWorkflowControl();
  }

  private void showPolicyConflictError() {
    clearPendingCallback(FingerprintResult.ConflictsWithPolicy);
    startWorkflowControl();
  }

  @Override
  public void finishWithCancel() {
    clearPendingCallback(FingerprintResult.UserAborted);
    startWorkflowControl();
  }

  public void setBackButtonListener() {
    ImageButton imageButton = findViewById(R.id.backToMenuBtn);
    imageButton.setOnClickListener(this);
  }

  public void initPinField() {
    pinField = findViewById(R.id.cryptoPin);
    pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView textView, int actionId,
                                              KeyEvent keyEvent)
      {
        // The soft keyboard is hidden for every editor action, not only for Next.
        InputMethodManager imm = (InputMethodManager)getSystemService(
            INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
        // Next is consumed even when the field is empty, so nothing else handles it; any other
        // action returns false and keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
          if (isPinEntered()) {
            pinSubmit(textView);
          }
          return true;
        }
        return false;
      }
    });
  }

  public void showRemainingAttempts() {
    TextView attemptsTextView = findViewById(R.id.pinAttemptsRemaining);
    // The keystore returns the count as a string: "2" shows the translated message formatted with
    // 2 and clears the field for a retry, while "0" only hides the label and leaves the text.
    int numRemainingAttempts =
        Integer.parseInt(HostJavaSecureKeystore.remainingAttempts());
    if (numRemainingAttempts > 0) {
      attemptsTextView.setVisibility(View.VISIBLE);
      attemptsTextView.setText(StringUtils.format(
          TranslateHelper.translateFromThreadWithId(getHostThread(), "2000017",
              R.string.incorrect_pin_attempts_remaining),
              numRemainingAttempts));
      pinField.setText("");
    } else {
      attemptsTextView.setVisibility(View.INVISIBLE);
    }
  }

  @Override public void onBackPressed() {
    promptCancel("891204", false);
  }

  @Override public void onClick(View view) {
    if (view.getId() == R.id.backToMenuBtn) {
      promptCancelAgain("891204", false);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_enable_fingerprint);

    // Remove the Application Title Bar
    getActionBar().hide();

    String headerString =
        TranslateHelper.translateFromThread(getHostThread(), "891353");
    TextView headerView = findViewById(R.id.headerText);
    headerView.setText(headerString);

    String subHeadingString =
        TranslateHelper.translateFromThread(getHostThread(), "891438");
    TextView subHeadingView = findViewById(R.id.subHeadingText);
    subHeadingView.setText(subHeadingString);

    String promptString =
        TranslateHelper.translateFromThread(getHostThread(), "891325");
    TextView pinPromptTextView =
        findViewById(R.id.pinPrompt);
    pinPromptTextView.setText(promptString);

    initPinField();
    setBackButtonListener();
  }

  public final void pinSubmit(View view) {
    // Looked up again here so that submitting does not depend on initPinField having run.
    pinField = findViewById(R.id.cryptoPin);

    int result = HostJavaSecureKeystore.verifyUserPinAndEnableBiometric(
        pinField.getText().toString());
    // 0 leads to the completion screen and 1 to the policy-conflict report. Any other value is
    // handled as a wrong PIN: a 2 with attempts left redisplays the count, and with none left the
    // PIN-locked path runs.
    if (result == 0) {
      startCompleteActivity();
    } else if (result == 1) {
      showPolicyConflictError();
    } else {
      // PIN entry error
      if (HostJavaSecureKeystore.noAttemptsRemaining()) {
        showPinLockedError();
      }
      else {
        showRemainingAttempts();
      }
    }
  }
}
