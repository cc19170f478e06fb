/*
 * Collects a remote-unlock response: five four-character unlock code fields plus a new PIN and its
 * confirmation. onCreate binds the fields, sets translated labels, shows the serial number, unlock
 * challenge and any last error taken from the intent extras, and pre-fills the code parts from an
 * earlier attempt before attaching the field helpers. While typing, focus moves forward when a
 * part gets its fourth character and moves back when delete is pressed in an empty part. Pressing
 * the keyboard's Next action on the confirm field with all seven fields non-empty builds an XML
 * string, hands it with the joined code to the host thread's current application, and asks it to
 * unlock.
 */
package com.mideria.dialog;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.HostThread;
import com.mideria.util.Logger;
import com.mideria.util.StringSplitter;
import com.mideria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RemoteUnlockActivity extends BaseWorkflowActivity implements View.OnClickListener {

    /**
     * Bound in bindViews and null until then, so every method that uses them must run after
     * bindViews.
     */
    EditText newPinField;
    EditText confirmPinField;
    EditText unlockCodePart1, unlockCodePart2, unlockCodePart3, unlockCodePart4, unlockCodePart5;

    /**
     * Adds one string made of the three header lines joined with ". " to the event text and
     * returns true, so accessibility services receive the headers as a single utterance; for
     * example header "A", sub header "B" and small sub header "C" give "A. B. C".
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        // read out all three header lines together
        final TextView headerLabel = (TextView) findViewById(R.id.headerText);
        final TextView subHeaderLabel = (TextView) findViewById(R.id.subHeaderText);
        final TextView smallSubHeaderLabel = (TextView) findViewById(R.id.smallSubHeaderText);

        final String headerText = headerLabel.getText() + ". " + subHeaderLabel.getText() + ". " + smallSubHeaderLabel.getText();

        final List<CharSequence> screenLabels = event.getText();
        screenLabels.add(headerText);

        return true;
    }

    @SuppressWarnings("javadoc")
    @Override
    public void onBackPressed() {
        promptCancel("891204", true);
    }

    @SuppressWarnings("javadoc")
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

        setContentView(R.layout.activity_remote_unlock);

        // Must come before showUnlockDetails, setupFields and the listener below, since they all
        // use the bound fields.
        bindViews();

        getActionBar().hide();

        applyTranslations();

        // getExtras is passed straight in and read without a null check, so the activity must be
        // started with extras.
        showUnlockDetails(getIntent().getExtras());

        // Runs after the code parts are pre-filled, so filling them does not trip the text watcher
        // and jump focus between parts.
        setupFields();

        final ImageButton cancelBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
        cancelBtn.setOnClickListener(this);

        // Submission is triggered only from the keyboard action on the confirm-PIN field; there is
        // no separate submit button here.
        confirmPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                // The keyboard is hidden for every action, even ones that return false below.
                imm.hideSoftInputFromWindow(confirmPinField.getWindowToken(), 0);

                // "Next" in soft keyboard
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false;
                }

                // Only non-emptiness is checked: the new PIN and confirmation are not compared
                // here, and a code part with fewer than four characters still counts as filled.
                boolean filled = newPinField.getText() != null && newPinField.getText().length() > 0 && confirmPinField.getText() != null
                        && confirmPinField.getText().length() > 0 && isUnlockCodeComplete();

                if (filled) {
                    submitUnlock();
                    return true;
                }

                // Returning false when a field is empty leaves the Next action to the default
                // handling.
                return false;
            }
        });
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Stores the new intent so later getIntent calls see it; only the PIN fields are cleared
        // and focus goes back to the first code part, while the code parts and displayed details
        // keep their current values.
        setIntent(intent);

        newPinField.setText("");
        confirmPinField.setText("");
        unlockCodePart1.requestFocus();
    }

    private void bindViews() {
        newPinField = findViewById(R.id.EditNewPin);
        confirmPinField = findViewById(R.id.EditConfirmPin);

        unlockCodePart1 = findViewById(R.id.EditUnlockCode_part1);
        unlockCodePart2 = findViewById(R.id.EditUnlockCode_part2);
        unlockCodePart3 = findViewById(R.id.EditUnlockCode_part3);
        unlockCodePart4 = findViewById(R.id.EditUnlockCode_part4);
        unlockCodePart5 = findViewById(R.id.EditUnlockCode_part5);
    }

    private void hideView(final int id) {
        View viewToHide = findViewById(id);
        // GONE also frees the view's space in the layout, unlike INVISIBLE.
        viewToHide.setVisibility(View.GONE);
    }

    private void setTextById(int id, String text) {
        TextView tv = (TextView) findViewById(id);

        // A null text leaves the text the view already shows, such as its layout default.
        if (text != null) {
            tv.setText(text);
        }
    }

    private void showUnlockDetails(final Bundle args) {
        // Reads the extras "serialNumber", "unlockChallenge", "lastError" and
        // "remoteUnlockPinAttempt"; any of them may be absent.
        String serialNumber = args.getString("serialNumber");
        final String unlockChallenge = args.getString("unlockChallenge");
        final String lastError = args.getString("lastError");
        final String unlockCodeAttempt = args.getString("remoteUnlockPinAttempt");

        int serialFieldId = R.id.smallSubHeaderText;

        // In landscape the sub header holding the serial number label is hidden (see
        // applyTranslations), so the label is put in front of the value instead; a serial of 12345
        // is shown as the translated label followed by ": 12345".
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            serialFieldId = R.id.smallSubHeaderText;
            final String serialLabel = TranslateHelper.translateFromThreadWithId(getHostThread(), "891037", R.string.serialNumber);
            serialNumber = serialLabel + ": " + serialNumber;
        }

        setTextById(serialFieldId, serialNumber);
        setTextById(R.id.TextUnlockChallenge, unlockChallenge);

        // The error line is removed from the layout when there is no error text, so no empty row
        // is left.
        if (lastError == null || lastError.isEmpty()) {
            hideView(R.id.remoteUnlockLastError);
        } else {
            setTextById(R.id.remoteUnlockLastError, lastError);
        }

        fillUnlockCode(unlockCodeAttempt);
    }

    // Fills the unlock code fields with 4-character parts of the given code
    private void fillUnlockCode(String unlockCode) {
        // Each part goes into the code field with the same index; if more than five parts come
        // back, the default branch returns once index 5 is reached, so the extra parts are
        // dropped.
        ArrayList<String> arrayList = StringSplitter.splitByLength(unlockCode, 4);

        for (int i = 0; i < arrayList.size(); i++) {
            String part = arrayList.get(i);
            EditText target;

            switch (i) {
                case 0:
                    target = unlockCodePart1;
                    break;
                case 1:
                    target = unlockCodePart2;
                    break;
                case 2:
                    target = unlockCodePart3;
                    break;
                case 3:
                    target = unlockCodePart4;
                    break;
                case 4:
                    target = unlockCodePart5;
                    break;
                default:
                    return;
            }

            target.setText(part);
        }
    }

    private void setupFields() {
        // Adds key navigation, auto-advance and the four-character limit to the code parts; it
        // runs after the pre-fill in showUnlockDetails.
        setupKeyNavigation();
        setupTextWatchers();
        limitCodeLength();
    }

    /**
     * Returns the text of code part i for i from 0 to 4, and an empty string when the field has no
     * text or i is out of range.
     */
    private String getUnlockCodePart(final int i) {
        String result = "";
        switch (i) {
            case 0:
                result = unlockCodePart1.getText() == null ? "" : unlockCodePart1.getText().toString();
                break;
            case 1:
                result = unlockCodePart2.getText() == null ? "" : unlockCodePart2.getText().toString();
                break;
            case 2:
                result = unlockCodePart3.getText() == null ? "" : unlockCodePart3.getText().toString();
                break;
            case 3:
                result = unlockCodePart4.getText() == null ? "" : unlockCodePart4.getText().toString();
                break;
            case 4:
                result = unlockCodePart5.getText() == null ? "" : unlockCodePart5.getText().toString();
                break;
            default:
                break;
        }

        return result;
    }

    private void limitCodeLength() {

        // One filter array is shared by all five parts, so each holds at most four characters and
        // the joined code is at most 20.
        InputFilter[] filters = { new InputFilter.LengthFilter(4) };

        unlockCodePart1.setFilters(filters);
        unlockCodePart2.setFilters(filters);
        unlockCodePart3.setFilters(filters);
        unlockCodePart4.setFilters(filters);
        unlockCodePart5.setFilters(filters);
    }

    private void setupKeyNavigation() {
        View.OnKeyListener listener = new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Delete in an empty part moves focus back one part; the first part has no
                // listener because there is nowhere to go back to. Returning false lets the key
                // still be handled normally.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (v.equals(unlockCodePart2) && unlockCodePart2.getText().length() == 0) {
                        unlockCodePart1.requestFocus();
                    }
                    if (v.equals(unlockCodePart3) && unlockCodePart3.getText().length() == 0) {
                        unlockCodePart2.requestFocus();
                    }
                    if (v.equals(unlockCodePart4) && unlockCodePart4.getText().length() == 0) {
                        unlockCodePart3.requestFocus();
                    }
                    if (v.equals(unlockCodePart5) && unlockCodePart5.getText().length() == 0) {
                        unlockCodePart4.requestFocus();
                    }
                }
                return false;
            }
        };

        unlockCodePart2.setOnKeyListener(listener);
        unlockCodePart3.setOnKeyListener(listener);
        unlockCodePart4.setOnKeyListener(listener);
        unlockCodePart5.setOnKeyListener(listener);
    }

    private void setupTextWatchers() {
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // on a keypress (i.e. number of characters increases to 4)
                if (start == 3 && after > 0) {
                    View next = null;
                    // identify the active view
                    if (unlockCodePart1.getText().hashCode() == s.hashCode()) {
                        next = unlockCodePart2;
                    } else if (unlockCodePart2.getText().hashCode() == s.hashCode()) {
                        next = unlockCodePart3;
                    } else if (unlockCodePart3.getText().hashCode() == s.hashCode()) {
                        next = unlockCodePart4;
                    } else if (unlockCodePart4.getText().hashCode() == s.hashCode()) {
                        next = unlockCodePart5;
                    }

                    // focus the next one if applicable
                    if (next != null) {
                        next.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        };

        // register listener with all but the last one
        unlockCodePart1.addTextChangedListener(watcher);
        unlockCodePart2.addTextChangedListener(watcher);
        unlockCodePart3.addTextChangedListener(watcher);
        unlockCodePart4.addTextChangedListener(watcher);
    }

    private boolean isUnlockCodeComplete() {
        // Every one of the five parts must hold at least one character; for example parts "1234",
        // "AB", "5678", "9", "X" pass.
        return (getUnlockCodePart(0).length() > 0 && getUnlockCodePart(1).length() > 0 && getUnlockCodePart(2).length() > 0
                && getUnlockCodePart(3).length() > 0 && getUnlockCodePart(4).length() > 0);
    }

    private String joinUnlockCode() {
        // The parts are joined with no separator; for example "ABCD" and "EFGH" in the first two
        // parts with three empty parts give "ABCDEFGH".
        return unlockCodePart1.getText().toString() + unlockCodePart2.getText().toString() + unlockCodePart3.getText().toString()
                + unlockCodePart4.getText().toString() + unlockCodePart5.getText().toString();
    }

    private void applyTranslations() {
        setTranslatedText(R.id.headerText, "891345", R.string.header_activity_remote_unlock);
        setTranslatedText(R.id.TextUnlockChallengeTitle, "891032", R.string.unlockChallenge);
        setTranslatedText(R.id.TextUnlockCode, "891035", R.string.unlockCode);
        setTranslatedText(R.id.TextNewPin, "891033", R.string.newUserPin);
        setTranslatedText(R.id.TextConfirmPin, "891034", R.string.confirmUserPin);

        // In landscape the serial number label is merged into the serial text in
        // showUnlockDetails, so the separate label line is hidden here.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideView(R.id.subHeaderText);
        } else {
            setTranslatedText(R.id.subHeaderText, "891037", R.string.serialNumber);
        }
    }

    /**
     * Translates the key cKey on the host thread, falling back to the string resource defaultId,
     * and sets it on the view; a null translation leaves the view's text unchanged.
     */
    private void setTranslatedText(final int id, final String cKey, final int defaultId) {

        String text = TranslateHelper.translateFromThreadWithId(getHostThread(), cKey, defaultId);
        setTextById(id, text);
    }

    private void submitUnlock() {
        Logger.log("Remote unlock click btn unlock");

        String newPin = newPinField.getText().toString();
        String confirmNewPin = confirmPinField.getText().toString();
        String unlockCodeResponse = joinUnlockCode();

        // The placeholders {0}, {1} and {2} are filled in order with the new PIN, the confirmation
        // and the joined unlock code.
        String xml = StringUtils.format("<remoteUnlock><newPin>{0}</newPin><confirmNewPin>{1}</confirmNewPin><unlockCode>{2}</unlockCode></remoteUnlock>",
                newPin, confirmNewPin, unlockCodeResponse);

        HostThread hostThread = getHostThread();

        // The PIN data is stored on the current application before unlock is called, so unlock
        // runs with this submission's values.
        hostThread.getCurrentApplication().setRemoteUnlockPinData(xml, unlockCodeResponse);
        hostThread.getCurrentApplication().unlock();
    }
}
