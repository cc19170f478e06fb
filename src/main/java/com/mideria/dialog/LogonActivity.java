/*
 * Asks for a MyID logon name and stores it on the host thread's current application before
 * finishing. The name is submitted through logonName, which the keyboard's Next action triggers
 * when the field is not empty. The back key and the back button instead go through the base
 * class's cancel prompts, which share the same translation id.
 */
package com.mideria.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;

public class LogonActivity extends BaseWorkflowActivity implements
    View.OnClickListener
{
  private EditText logonNameField = null;

  /**
   * Reads the field by id rather than through logonNameField, stores its text on the current
   * application of the shared host thread, then calls resetAndFinish; no emptiness check happens
   * here.
   */
  public final void logonName(View view)
  {
    EditText nameField = findViewById(R.id.editLogonName);
    HostThreadWrapper threadWrapper = HostThreadWrapper.getInstance();
    HostThread hostThread = threadWrapper.getHostThread();
    hostThread.getCurrentApplication().setLogonName(nameField.getText().toString());
    resetAndFinish();
  }

  @Override
  public void onBackPressed() {
    promptCancel("891204", false);
  }

  public void onClick(View view) {
    if (view.getId() == R.id.backToMenuBtn) {
      promptCancelAgain("891204", false);
    }
  }

  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_logon);
    getActionBar().hide();

    HostThreadWrapper threadWrapper = HostThreadWrapper.getInstance();
    HostThread thread = threadWrapper.getHostThread();

    TextView textView = findViewById(R.id.headerText);
    TranslateHelper.setViewText(textView, thread, "891340",
        R.string.logonMyIDlogon);

    textView = findViewById(R.id.logonPrompt);
    TranslateHelper.setViewText(textView, thread, "891341",
        R.string.logonMyIDPrompt);

    ImageButton button = findViewById(R.id.backToMenuBtn);
    button.setOnClickListener(this);

    logonNameField = findViewById(R.id.editLogonName);
    logonNameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override public boolean onEditorAction(TextView textView, int actionId,
                                              KeyEvent keyEvent)
      {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden for every editor action; Next is consumed even when the field is
        // empty, but only a non-empty name is submitted.
        imm.hideSoftInputFromWindow(logonNameField.getWindowToken(), 0);
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
          if (logonNameField.getText().length() > 0) {
            logonName(logonNameField);
          }
          return true;
        }
        return false;
      }
    }
    );
  }
}
