/*
 * Shows a question passed in the launching intent and sends back the user's typed answer. onCreate
 * reads the "question" and "type" extras, shows the question as the header and picks the keyboard
 * type for the response field. When the keyboard's Next action fires with a non-empty response,
 * submitAnswer hands the text to the host thread's current application and then calls
 * resetAndFinish. The back key and the on-screen cancel button both raise a cancel prompt with the
 * key "891204".
 */
package com.mideria.dialog;

import android.app.Service;
import android.os.Bundle;
import android.text.InputType;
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

public class QuestionActivity extends BaseWorkflowActivity implements View.OnClickListener {
    /**
     * Reads the response field again rather than taking a value, so it sends whatever the field
     * holds at call time; the editor listener only calls it when that text is non-empty.
     */
    public final void submitAnswer() {
        EditText responseField = findViewById(R.id.editResponse);
        String response = responseField.getText().toString();
        getHostThread().getCurrentApplication().setAnswer(response);
        resetAndFinish();
    }

    @Override
    public void onBackPressed() {
        promptCancel("891204", true);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.backToMenuBtn) {
            promptCancelAgain("891204", true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question);
        getActionBar().hide();

        // Both extras are read without a null check, and "type" has equalsIgnoreCase called on it
        // below, so the launching intent must supply extras, including "type".
        Bundle bundle = getIntent().getExtras();
        final String question = bundle.getString("question");
        final String inputType = bundle.getString("type");

        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText(question);

        TextView responseLabel = (TextView) findViewById(R.id.textResponse);
        TranslateHelper.setViewText(responseLabel, getHostThread(), "891344", R.string.responseTitle);

        final ImageButton cancelBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
        cancelBtn.setOnClickListener(this);

        final EditText responseField = (EditText) findViewById(R.id.editResponse);

        // Any type other than "number" or "password" (case-insensitive) keeps plain text input;
        // for example "Number" gives a numeric keyboard and "date" gives plain text.
        int type = InputType.TYPE_CLASS_TEXT;
        if (inputType.equalsIgnoreCase("number")) {
            type = InputType.TYPE_CLASS_NUMBER;
        } else if (inputType.equalsIgnoreCase("password")) {
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        responseField.setInputType(type);

        responseField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // The keyboard is hidden on every editor action, including ones that are not
                // handled below.
                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(responseField.getWindowToken(), 0);

                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    final boolean filled = responseField.getText().length() > 0;

                    // An empty response is not submitted
                    if (filled) {
                        submitAnswer();
                    }
                    // Next is consumed even when the field is empty, so nothing is submitted and
                    // the default Next handling does not run; any other action returns false and
                    // is left to the default handling.
                    return true;
                }
                return false;

            }
        });
    }
}
