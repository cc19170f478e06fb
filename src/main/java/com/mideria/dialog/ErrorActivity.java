/*
 * Shows an error screen whose heading, detail text and buttons are all set from the launching
 * Intent's extras. onCreate reads those extras once, records whether back navigation is blocked,
 * and wires only the buttons it makes visible to onClick. From there the user can return to the
 * workflow or retry through WorkflowControlActivity. They can also open MoreDetailsActivity, which
 * receives the HTTP status and diagnostic code.
 */
package com.mideria.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.MoreDetailsActivity;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.WorkflowControlActivity;

public class ErrorActivity extends BaseWorkflowActivity implements View.OnClickListener
{
  /** Keeps track of whether or not this Activity has StayOnThisActivity set to true. In other words, if the user
   *  clicks the back button, if this is TRUE, the Activity should stay, if this is false the workflow control
   *  Activity is started */
  private boolean stayOnThisActivity;

  @Override
  public void onBackPressed() {
    // super is never called, so when the flag is true the back key does nothing and the screen
    // stays.
    if (!stayOnThisActivity) {
      Intent workFlowControlIntent = buildWorkflowIntent();
      startActivity(workFlowControlIntent);
    }
  }

  @Override
  public void onClick(View view) {
    Intent intent = null;
    if (view.getId() == R.id.backToMenuBtn) {
      intent = buildWorkflowIntent();
    } else if (view.getId() == R.id.retryBtn) {
      intent = new Intent(this, WorkflowControlActivity.class);
      // CLEAR_TOP with SINGLE_TOP reuses an existing WorkflowControlActivity in the task, removing
      // the activities above it and delivering this intent to it rather than creating a new
      // instance.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 12);
    } else if (view.getId() == R.id.more_details_button) {
      intent = new Intent(this, MoreDetailsActivity.class);
      // Pass the HTTP Status and Error Code over to the More Details Activity
      Bundle bundle = getIntent().getExtras();
      // Only extras that are present are copied, so a missing HttpStatus or DiagnosticCode is also
      // absent in MoreDetailsActivity.
      if (bundle != null) {
        String inString = bundle.getString("HttpStatus");
        if (inString != null) {
          intent.putExtra("HttpStatus", inString);
        }
        inString = bundle.getString("DiagnosticCode");
        if (inString != null) {
          intent.putExtra("DiagnosticCode", inString);
        }
      }
    }
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_error);
    // Remove the Application Title Bar
    getActionBar().hide();

    Bundle bundle = getIntent().getExtras();
    String message = bundle.getString("CaptionText");

    TextView textView = findViewById(R.id.headerText);
    textView.setText(message);

    String errorText = bundle.getString("errorText");
    textView = findViewById(R.id.subHeaderText);
    textView.setText(errorText);

    ImageButton imageButton = findViewById(R.id.backToMenuBtn);
    // getBoolean returns false for a missing key, so with no flags set the back button and the
    // more-details button are shown and retry is hidden.
    boolean checkbox = bundle.getBoolean("StayOnThisActivity");

    if (checkbox) {
      // INVISIBLE keeps the button's layout space, and since no listener is attached it cannot
      // reach onClick.
      imageButton.setVisibility(View.INVISIBLE);
      stayOnThisActivity = true;
    } else {
      imageButton.setVisibility(View.VISIBLE);
      imageButton.setOnClickListener(this);
      stayOnThisActivity = false;
    }

    Button button = findViewById(R.id.more_details_button);
    checkbox = bundle.getBoolean("MoreDetailsInvisibility");
    if (checkbox) {
      button.setVisibility(View.INVISIBLE);
    } else {
      button.setVisibility(View.VISIBLE);

      String moreDetails = TranslateHelper.translateFromThreadWithId(getHostThread(), "891375", R.string.more_details);
      button.setText(moreDetails + "\u2026");
      button.setOnClickListener(this);
    }

    checkbox = bundle.getBoolean("RetryVisbility");
    button = findViewById(R.id.retryBtn);
    if (checkbox) {
      String retryString = TranslateHelper.translateFromThreadWithId(getHostThread(), "891333", R.string.btn_retry);
      button.setText(retryString);
      button.setVisibility(View.VISIBLE);
      button.setOnClickListener(this);
    } else {
      // Unlike the other hidden button, retry uses GONE, which removes it from the layout
      // entirely.
      button.setVisibility(View.GONE);
    }
  }
}
