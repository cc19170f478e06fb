package com.mideria.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mideria.util.StringUtils;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.R;

/**
 * User is asked to provide answers to security questions
 */
public class SecurityQuestionsActivity extends BaseWorkflowActivity implements View.OnClickListener {

    /**
     * The business logic behind the answer-hiding disclosure toggle
     *
     * @param secAnswer reference to the component
     */
    private void attachRevealToggle(final EditText secAnswer) {


        // A click only toggles the answer when an accessibility service is running, where the
        // toggle is also announced. Otherwise the touch listener below handles the icon.
        secAnswer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AccessibilityManager accman = (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (accman.isEnabled()) {
                    // An accessibility service is running, so create an accessibility event and use it to publish a message to the accessibility service
                    AccessibilityEvent event = AccessibilityEvent.obtain();
                    Drawable drawable;
                    event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);

                    // The whole input type is compared, so only the exact value set in the else
                    // branch counts as revealed. Any other type, including the one from the
                    // layout, is treated as hidden, so the first toggle reveals the answer.
                    if (secAnswer.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                        secAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        // Changing the input type can move the caret, so it is put back at the end
                        // of the typed answer.
                        secAnswer.setSelection(secAnswer.length());
                        drawable = getResources().getDrawable(R.drawable.not_revealed_icon);
                        event.getText().add(TranslateHelper.translateFromThread(getHostThread(), "2000039"));
                    } else {
                        secAnswer.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        secAnswer.setSelection(secAnswer.length());
                        drawable = getResources().getDrawable(R.drawable.reveal_icon);
                        event.getText().add(TranslateHelper.translateFromThread(getHostThread(), "2000040"));
                    }

                    // The new icon copies the bounds of the current right-hand drawable (index 2),
                    // so its size stays the same. The field must already have a right drawable.
                    drawable.setBounds(secAnswer.getCompoundDrawables()[2].getBounds());
                    secAnswer.setCompoundDrawables(null, null, drawable, null);
                    // The announcement is sent after the icon swap, so the spoken text matches the
                    // new state.
                    accman.sendAccessibilityEvent(event);
                } // else do nothing
            }
        });

        secAnswer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press counts as hitting the icon when its x in the field lies within the
                    // icon's width of the field's right edge. For example, width 1000 and icon
                    // width 64 means x of 936 or more.
                    if (event.getX() >= (secAnswer.getWidth() - secAnswer.getCompoundDrawables()[2].getBounds().width())) {

                        Drawable drawable;

                        if (secAnswer.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                            secAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            secAnswer.setSelection(secAnswer.length());
                            drawable = getResources().getDrawable(R.drawable.not_revealed_icon);
                        } else {
                            secAnswer.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            secAnswer.setSelection(secAnswer.length());
                            drawable = getResources().getDrawable(R.drawable.reveal_icon);
                        }

                        drawable.setBounds(secAnswer.getCompoundDrawables()[2].getBounds());
                        secAnswer.setCompoundDrawables(null, null, drawable, null);

                        // The press is consumed, so the field's own touch handling does not see
                        // it.
                        return true;
                    }
                }
                // Other touches fall through to the field's normal editing behaviour.
                return false;
            }
        });
    }

    /**
     * Adds a question label and an answer field to the question panel for every question
     *
     * @param answers       - filled with the created answer fields
     * @param questions     - the question prompts
     */
    private void populateQuestions(final EditText[] answers, final String[] questions) {
        // build the question/answer panels as specified
        LinearLayout questionPanel = (LinearLayout) findViewById(R.id.questionPanel);
        // The answers array must hold at least as many slots as there are questions.
        for (int qid = 0; qid < questions.length; qid++) {
            // With a null parent, the layout parameters of the inflated root are ignored, and
            // addView applies the panel's defaults.
            TextView question = (TextView) getLayoutInflater().inflate(R.layout.sec_question, null);
            question.setText(questions[qid]);
            final EditText answer = (EditText) getLayoutInflater().inflate(R.layout.seq_answer, null);

            attachRevealToggle(answer);

            answers[qid] = answer;
            // The index is zero-based, so the first field is described as "Security Answer 0".
            answers[qid].setContentDescription("Security Answer " + qid);
            // Each question label is added before its answer, so it sits directly above that
            // field.
            questionPanel.addView(question);
            questionPanel.addView(answers[qid]);
        }
    }

    /**
     * A count of 0 or 1 has its own text. Above 1 the count is formatted into the text, and a
     * negative count gives an empty prompt.
     */
    private String buildPrompt(final int count) {
        String prompt = "";

        switch (count) {
            case 0:
                prompt = TranslateHelper.translateFromThreadWithId(getHostThread(), "891040", R.string.security_questions_unconfigured);
                break;

            case 1:
                prompt = TranslateHelper.translateFromThreadWithId(getHostThread(), "891440", R.string.oneConfiguredSecurityQuestion);
                break;

            default:
                if (count > 1) {
                    // For example, a count of 3 passes 3 as the only format argument.
                    prompt = StringUtils.format(TranslateHelper.translateFromThreadWithId(getHostThread(), "891441", R.string.multipleSecurityQuestions), new Object[]{count});
                }
                break;
        }

        return prompt;
    }

    /**
     * The answers keep the order of the boxes and are not trimmed.
     */
    private String[] readAnswers(EditText[] answersTextBoxes) {
        String[] answers = new String[answersTextBoxes.length];

        for (int index = 0; index < answersTextBoxes.length; index++) {
            answers[index] = answersTextBoxes[index].getText().toString();
        }

        return answers;
    }

    /**
     * This method is called once the user has put answers to all the questions
     */
    public final void saveAnswers(String[] answers) {

        // The answers go to the current application before the activity is reset and closed.
        HostThread hostThread = getHostThread();
        hostThread.getCurrentApplication().setSecurityQuestions(answers);
        this.resetAndFinish();
    }

    /**
     * Checks that every answer box has some text in it
     *
     * @param answersTextBoxes the answer boxes to check
     * @return whether there is an answer present in all boxes
     */
    public boolean allAnswered(EditText[] answersTextBoxes) {

        // Whitespace counts as an answer, and an empty array counts as fully answered.
        for (EditText box : answersTextBoxes) {
            Editable text = box.getText();
            if (text == null || text.length()<1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Generates text to be read out by accessibility service if the activity is open when the screen is asked to be read
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {

        // Only the prompt text is added, and super is not called, so the typed answers are never
        // part of the event.
        TextView questionPrompt = (TextView) findViewById(R.id.TvSecQuestPrompt);
        CharSequence authtext = questionPrompt.getText();
        event.getText().add(authtext);
        return true;
    }

    @Override
    public void onBackPressed() {
        // We want a confirm cancel prompt, so display it
        promptCancel("891204", true);
    }

    /**
     * For handling the back button
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backToMenuBtn) {
            promptCancelAgain("891204", true);
        }
    }

    /**
     * Called when the activity is first created. 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_questions);
        getActionBar().hide();

        ImageButton backToMenuBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
        backToMenuBtn.setOnClickListener(this);

        // We need to grab the questions, as a string array from the 'extras bundle' in the initiating intent
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a "questions" string array.
        String[] questions = extras.getStringArray("questions");
        int count = questions.length;
        TextView promptView = (TextView) findViewById(R.id.TvSecQuestPrompt);
        // With zero questions the prompt still shows, but no answer fields are built.
        String prompt = buildPrompt(count);
        promptView.setText(prompt);

        // 2 fields per question, so the view is built in code to create the right number of elements
        if (questions.length > 0) {
            final EditText[] answers = new EditText[questions.length];

            populateQuestions(answers, questions);

            // The editor action of the last answer field submits the answers
            answers[count - 1].setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int editorActionType, KeyEvent event) {

                    // This part deals with explicitly closing the soft input window
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden on every editor action, even when the answers are
                    // incomplete.
                    manager.hideSoftInputFromWindow(answers[answers.length-1].getWindowToken(), 0);

                    // This part deals with checking for Next being pressed
                    if (editorActionType == EditorInfo.IME_ACTION_NEXT) {

                        // If any box is empty, the activity stays open and the action is not
                        // consumed.
                        if (allAnswered(answers)) {
                            String[] answersEntered = readAnswers(answers);

                            saveAnswers(answersEntered);

                            return true;
                        }
                    }

                    return false;
                }
            });

            // Text selection actions are blocked on the last answer field only. The other fields
            // keep the default menu.
            answers[count - 1].setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                    return false; // Just ignore any action, it won't be allowed anyway
                }

                @Override
                public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                    // Returning false here stops the action mode from starting, so no copy or cut
                    // menu appears.
                    return false; // Do not allow copy/cut etc.
                }

                @Override
                public void onDestroyActionMode(android.view.ActionMode mode) {
                }

                @Override
                public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                    return false; // Do not allow copy/cut etc.
                }
            });
        }

    }

}
