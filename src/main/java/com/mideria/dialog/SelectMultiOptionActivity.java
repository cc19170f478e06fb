package com.mideria.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mideria.util.StringUtils;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.R;

/**
 * Shows the given options as radio buttons and passes the chosen position back to the current
 * application.
 */
public class SelectMultiOptionActivity extends BaseWorkflowActivity implements View.OnClickListener {

    public final void selectMultiOption(View v) {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);

        // Button ids equal their positions and the buttons are added in order, so the child index
        // is the option's position in the options array.
        int selectedButtonIndex = radioGroup.indexOfChild(radioGroup
                .findViewById(radioGroup.getCheckedRadioButtonId()));

        this.getHostThread().getCurrentApplication().setSelectedOption(selectedButtonIndex);
        this.resetAndFinish();
    }

    /**
     * Populate the destination TextView with the given string, if that string is not blank
     *
     * @param textViewId       The id of the TextView to populate the string with
     * @param intentFullText   the string to show
     */
    private void setTextIfPresent(final int textViewId, final String intentFullText) {
        TextView text = (TextView) findViewById(textViewId);
        // A blank value leaves the layout's default text in place.
        if (StringUtils.isNotBlank(intentFullText)) {
            text.setText(intentFullText);
        }
    }

    @Override
    public void onBackPressed() {
        // We want a confirm cancel prompt, so display it
        promptCancel("891204", true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backToMenuBtn) {
            promptCancelAgain("891204", true);
        } else if (id == R.id.submitButton) {
            selectMultiOption(v);
        }
    }

    /**
     * Called when the activity is first created. This is where you
     * should do all of your normal static set up: create views, bind
     * data to lists, etc. This method is called with the Activity's
     * previous state, if any.
     *
     * @param savedInstanceState The Activity's previous state (null if this was a new instance).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_multi_option);

        View submitButton = findViewById(R.id.submitButton);
        TranslateHelper.setViewText(submitButton, this.getHostThread(), "891503", R.string.submitText);

        Bundle extras = this.getIntent().getExtras();

        // The launching intent must carry an "options" string array.
        final String[] options = extras.getStringArray("options");

        String headerText = extras.getString("title");
        setTextIfPresent(R.id.headerText, headerText);

        String subHeaderText = extras.getString("subHeaderText");
        setTextIfPresent(R.id.subHeaderText, subHeaderText);

        ImageButton backToMenu_Button = (ImageButton) findViewById(R.id.backToMenuBtn);
        backToMenu_Button.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        getActionBar().hide();

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);

        // Populate the radio button group with the Options
        int j = options.length;

        // For loop for Options
        for (int i = 0; i < j; i++) {
            // Buttons are built in code because the number of options varies.
            RadioButton radioButton = new RadioButton(SelectMultiOptionActivity.this);
            radioGroup.addView(radioButton);
            // The size is in scaled pixels, the unit setTextSize uses by default.
            radioButton.setTextSize(18);
            radioButton.setTextColor(Color.BLACK);
            radioButton.setText(options[i]);
            // The id equals the position, which lets check(0) below select the first option.
            radioButton.setId(i);

        }

        // The first option is preselected so a submit always has a selection when options exist.
        radioGroup.check(0);
        radioGroup.invalidate();
    }

}
