/*
 * Shows the details of one certificate as a two-column table and lets the user rename it. The
 * certificate and its names arrive as intent extras in onCreate, which then calls
 * loadCertificateDetails. That method asks the native getCertificateDisplayInfo for typed records
 * and folds them into matching title and item lists, which addDetailRows turns into table rows.
 * The Edit button opens showEditDialog; its OK handler stores the new name through
 * AndroidUserSettings and rebuilds the table. mDialogShowing keeps a second dialog from opening
 * while one is up.
 */
package com.mideria.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.MainActivity;
import com.mideria.mcm.R;
import com.mideria.myIDSecurityLibrary.AndroidUserSettings;
import com.mideria.util.Logger;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class CertificatesExtendedActivity extends BaseWorkflowActivity implements View.OnClickListener {

    // set while the edit dialog is open
    private AtomicBoolean mDialogShowing = new AtomicBoolean(false);

    /**
     * Hex-encoded certificate passed as-is to the native display-info call.
     */
    private String mHexCertificate;
    /**
     * Used with mDeviceId as the key when the edited display name is stored.
     */
    private String mCertificateSerialNumber;
    /**
     * Current display name; after an edit that is saved empty it holds mDefaultUserDefinedName
     * instead.
     */
    private String mUserDefinedName;
    /**
     * Name shown as the system name and as the edit field's hint, and used when the user clears
     * the display name.
     */
    private String mDefaultUserDefinedName;
    /**
     * Passed to the native call as its credentialId argument.
     */
    private String mKeystoreName;
    private String mDeviceId;

    private EditText mNewDisplayNameEdit;
    private ImageView mClearDisplayNameButton;

    /**
     * Records from the native call, replaced on every reload; each element is a String[] holding a
     * name at index 0 and a numeric type string at index 1.
     */
    private Object[] mCertificateInfo;

    /**
     * Text placed between two DATE records that belong to the same title; built in onCreate and
     * read by loadCertificateDetails.
     */
    private String mToSeparator;


    // BEGIN JAVA NATIVE CALLBACKS and associated constants
    private static final int EXTENDED_DETAIL_TYPE_PLAIN = 0;
    /**
     * MULTI records add a line to the current title's value text.
     */
    private static final int EXTENDED_DETAIL_TYPE_MULTI = 1;
    /**
     * DATE records are reformatted, and a second date for the same title is joined with
     * mToSeparator.
     */
    private static final int EXTENDED_DETAIL_TYPE_DATE = 2;
    /**
     * Returns an array of String[] records in display order, consumed by loadCertificateDetails.
     */
    public static native Object[] getCertificateDisplayInfo(String hexCert, String userDefinedName, String defaultUserDefinedName, String credentialId);
    // END JAVA NATIVE CALLBACKS

    // adds a row with a title and its items to the details table
    public void addDetailRow(String title, String items) {

        // The table is looked up on every call, so it must exist in the content view set in
        // onCreate.
        TableLayout certDetailsTable = (TableLayout)findViewById(R.id.extendedCertificateDetailsTable);

        LayoutInflater inflater = getLayoutInflater();
        // Passing the table as parent while attachToRoot is false lets the row use the table's
        // layout params; it is then attached explicitly below.
        View row = inflater.inflate(R.layout.extended_certificate_row, certDetailsTable, false);

        TextView textTitle = (TextView)row.findViewById(R.id.textViewTitle);
        textTitle.setText(title);

        TextView textItems = (TextView)row.findViewById(R.id.textViewCertificateItems);
        textItems.setText(items);

        certDetailsTable.addView(row);
    }

    /**
     * Pairs the lists by index; itemsList must be at least as long as titleList or get(i) throws.
     */
    public void addDetailRows(List<String> titleList, List<String> itemsList) {

        for(int i = 0; i < titleList.size(); ++i) {
            addDetailRow(titleList.get(i), itemsList.get(i));
        }
    }

    /**
     * Called before each rebuild so a reload after an edit does not append duplicate rows.
     */
    public void clearDetailTable() {

        TableLayout certDetailsTable = (TableLayout)findViewById(R.id.extendedCertificateDetailsTable);
        certDetailsTable.removeAllViews();
    }

    /**
     * Reformats a timestamp into the locale's short date-time with
     * seconds added. The Z in the pattern expects an RFC 822 offset such as +0000. Returns null
     * when parsing fails so the caller can show the raw text.
     */
    private String formatDateTime(final String inDateTime)
    {
        // Stays null on a parse failure, which is the caller's signal to fall back to the raw
        // text.
        String dateTimeStr = null;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Locale.US keeps the pattern's digits and literals fixed whatever the device locale is.
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        dateTimeFormatter.setTimeZone(tz);
        try
        {
            Date date = dateTimeFormatter.parse(inDateTime);
            // Uses the device's default locale and time zone, so the shown time is local even
            // though parsing was done in UTC.
            DateFormat shortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            StringBuffer shortFormattedDate = new StringBuffer();
            // Records where the minute digits end in the output so the seconds can be inserted
            // right after them.
            FieldPosition fieldPosition = new FieldPosition(DateFormat.MINUTE_FIELD);
            StringBuffer formattedDate = shortFormatter.format(date, shortFormattedDate, fieldPosition);
            SimpleDateFormat seconds = new SimpleDateFormat(":ss", Locale.US);
            String sec = seconds.format(date);
            // For example, a short output of "10:15 AM" with seconds 30 becomes "10:15:30 AM"; the
            // AM/PM marker stays after the inserted seconds.
            formattedDate.insert(fieldPosition.getEndIndex(), sec);
            dateTimeStr = formattedDate.toString();
        }
        catch(ParseException e)
        {
            Logger.error("Failed to parse UTC time: ", e.getMessage());
        }
        return dateTimeStr;
    }

    private void loadCertificateDetails()
    {
        // Runs on every load, so a changed mUserDefinedName is reflected in the records it
        // returns.
        mCertificateInfo = getCertificateDisplayInfo(mHexCertificate, mUserDefinedName, mDefaultUserDefinedName, mKeystoreName);

        clearDetailTable();

        // The two lists grow in step: a PLAIN record adds a title, and the next MULTI or DATE
        // record adds that title's value.
        List<String> titleList = new ArrayList();
        List<String> itemsList = new ArrayList();

        // Holds the result of the latest PLAIN record only, so it decides the name mapping just
        // for the MULTI records that follow it.
        boolean isPlatformCredential = false;

        for(int i = 0; i < mCertificateInfo.length; ++i) {

            // The cast and the two index reads assume every record is a String[] with at least two
            // elements.
            String[] details = (String[]) (mCertificateInfo[i]);
            String name = details[0];
            String type = details[1];


            String out = name;

            // parseInt throws NumberFormatException if the type string is not numeric.
            switch (Integer.parseInt(type)) {

                case EXTENDED_DETAIL_TYPE_PLAIN:
                    // The raw name is the translation key for the title text.
                    titleList.add(TranslateHelper.translateFromThread(this.getHostThread(), name));

                    // Compared with the untranslated name, so the check does not depend on the UI
                    // language.
                    isPlatformCredential = name.equalsIgnoreCase("891423");
                    break;

                case EXTENDED_DETAIL_TYPE_MULTI:

                    // Equal sizes mean the current title already has a value, so the line is
                    // appended. For example, titles [T] and items ["a"] followed by MULTI "b" give
                    // items ["a\nb"].
                    if (titleList.size() == itemsList.size()) {

                        int lastIdx = itemsList.size()-1;
                        String itemString = itemsList.get(lastIdx);

                        itemString += "\n" + name;

                        itemsList.set(lastIdx, itemString);
                    } else {

                        // These two store names are replaced by translated labels, but only under
                        // the title matched above.
                        if (isPlatformCredential) {
                            if (name.equalsIgnoreCase("SoftStore")) {
                                name = TranslateHelper.translateFromThread(this.getHostThread(), "891416");
                            } else if (name.equalsIgnoreCase("Citrix")) {
                                name = TranslateHelper.translateFromThread(this.getHostThread(), "891418");
                            }
                        }

                        itemsList.add(name);
                    }

                    break;

                case EXTENDED_DETAIL_TYPE_DATE:

                    // A value that cannot be parsed keeps its original text.
                    out = formatDateTime(name);

                    if (out == null) out = name;

                    // Equal sizes mean a first date is already present; the second is joined to
                    // it, giving "start" + mToSeparator + "end".
                    if (titleList.size() == itemsList.size()) {

                        int lastIdx = itemsList.size()-1;
                        String itemString = itemsList.get(lastIdx);

                        itemString += mToSeparator + out;

                        itemsList.set(lastIdx, itemString);
                    } else {

                        itemsList.add(out);
                    }

                    break;

                default:
                    // Unknown types are logged and skipped, which leaves both lists unchanged.
                    Log.w("CertificatesExtended", "Unexpected type: " + type);
            }
        }

        // Rows are added only after all records are processed, because a title's value can span
        // several records.
        addDetailRows(titleList, itemsList);
    }


    /**
     * Marks the method for Lint; the SDK check inside picks the theme at runtime.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private AlertDialog.Builder createDialogBuilder() {

        AlertDialog.Builder builder;

        // Create a styled dialog for AlertDialog.Builder
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Used on API 23 and above, which is above LOLLIPOP_MR1.
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        } else {
            // Fallback theme for older releases.
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }

        return builder;
    }


    /**
     * Returns false without doing anything when a dialog is already showing. Otherwise it sets the
     * flag, and every way of closing the dialog (Cancel, OK, or a cancel such as back) clears it.
     */
    private boolean showEditDialog()
    {
        // compareAndSet checks and sets the flag in one step, so two quick taps on Edit cannot
        // both open a dialog.
        if(!mDialogShowing.compareAndSet(false, true))
            return false;
        // Set up the dialog views

        LinearLayout placeHolder = new LinearLayout(this);
        LayoutInflater inflater = getLayoutInflater();

        // Title
        View titleView = inflater.inflate(R.layout.alert_custom_title, placeHolder, false);
        TextView alertTitle = (TextView)titleView.findViewById(R.id.textViewAlertTitle);
        // The hex-like string is a translation id; the resource id is the fallback text when no
        // translation is available.
        TranslateHelper.setViewText(alertTitle, this.getHostThread(), "891428", R.string.certificate_options);

        // Content
        View contentView = inflater.inflate(R.layout.alert_custom_body, new LinearLayout(this), false);
        TextView systemNameTitle = (TextView)contentView.findViewById(R.id.textViewSystemNameTitle);
        TranslateHelper.setViewText(systemNameTitle, this.getHostThread(), "891421", R.string.system_name);
        TextView displayNameTitle = (TextView)contentView.findViewById(R.id.textViewDisplayNameTitle);
        TranslateHelper.setViewText(displayNameTitle, this.getHostThread(), "891422", R.string.display_name);

        TextView systemName = (TextView)contentView.findViewById(R.id.textViewSystemName);
        systemName.setText(mDefaultUserDefinedName);

        // Kept in a field because onClick handles its clicks through the activity-wide listener.
        mClearDisplayNameButton = (ImageView)contentView.findViewById(R.id.imageViewClearDisplayName);
        mClearDisplayNameButton.setOnClickListener(this);

        // Kept in a field so the OK handler and the clear button can reach the dialog's edit
        // field.
        mNewDisplayNameEdit = (EditText) contentView.findViewById(R.id.editTextNewDisplayName);
        // The hint shows the default name when the field is empty, which is the name that will be
        // displayed if the field is saved empty.
        mNewDisplayNameEdit.setHint(mDefaultUserDefinedName);
        // Setting the text fires the watcher below only if it is added first; here it is added
        // afterwards, so the clear button keeps its layout visibility until the text changes.
        mNewDisplayNameEdit.setText(mUserDefinedName);
        mNewDisplayNameEdit.setGravity(Gravity.BOTTOM);

        // Show the clear display name button only while there is text
        mNewDisplayNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text through the clear button lands here and hides the button.
                if (s.length() > 0)
                    mClearDisplayNameButton.setVisibility(View.VISIBLE);
                else
                    mClearDisplayNameButton.setVisibility(View.INVISIBLE);
            }
        });

        String cancelText = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891505", R.string.alert_cancel);
        String okText = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891507", R.string.alert_ok);

        // The theme depends on the API level.
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setCustomTitle(titleView)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        mDialogShowing.set(false);
                    }
                })
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Update the user defined name displayed on this activity
                        mUserDefinedName = mNewDisplayNameEdit.getText().toString();

                        AndroidUserSettings androidUserSettings = new AndroidUserSettings();
                        // Stores the text as entered, including an empty string, before the
                        // default is substituted below.
                        androidUserSettings.SetUserDefinedName(mDeviceId, mCertificateSerialNumber, mUserDefinedName);

                        // Only the in-memory name falls back to the default; the stored value
                        // stays empty.
                        if (mUserDefinedName.isEmpty())
                            mUserDefinedName = mDefaultUserDefinedName;

                        // Update the certificates details
                        loadCertificateDetails();

                        // Cleared last, so a tap on Edit cannot open a new dialog before the
                        // reload has finished.
                        mDialogShowing.set(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        mDialogShowing.set(false);
                    }
                });

        builder.setView(contentView);

        // show the dialog
        AlertDialog alertDialog = builder.show();
        // getButton returns buttons only once the dialog is shown, so these lines must stay after
        // show().
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setContentDescription("Okay button");
        Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setContentDescription("Cancel button");

        return true;
    }



   //=============================================================================================
	//
	// Activity Overrides
	//
   //=============================================================================================

    @Override
    public void onBackPressed()
    {
        // Finishes directly, with no cancel prompt.
        finish();
    }

    // onClick implementation method

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        // Reuses an existing MainActivity and clears the activities above it.
        if (id == R.id.backToMenuBtn)
        {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes every activity above MainActivity in its task, and SINGLE_TOP
            // delivers the intent to the existing instance instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        }
        else if (id == R.id.certExtendedBackButton)
        {
            finish();
        }
        else if (id == R.id.certExtendedEditButton)
        {
            // The return value is ignored; a click while a dialog is showing does nothing.
            showEditDialog();
        }
        else if (id == R.id.imageViewClearDisplayName)
        {
            // An empty text fires afterTextChanged, which hides this button.
            mNewDisplayNameEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificates_extended);

        // getActionBar() is not null-checked here, so the theme must provide an action bar.
        getActionBar().hide();

        // setup back button which goes to MainActivity

        ((ImageButton)findViewById(R.id.backToMenuBtn)).setOnClickListener(this);

        // separator placed between two dates of a range
        mToSeparator = new StringBuffer(" ").append(TranslateHelper.translateFromThreadWithId(getHostThread(), "891430", R.string.to)).append(" ").toString();

        // set caption text for the header and the back and edit buttons
        TextView text;

        text = (TextView)findViewById(R.id.headerText);
        TranslateHelper.setViewText(text, this.getHostThread(), "891427", R.string.tap_edit_to_change_details);

        Button backButton = (Button)findViewById(R.id.certExtendedBackButton);
        TranslateHelper.setViewText(backButton, this.getHostThread(), "891501", R.string.back);
        backButton.setOnClickListener(this);

        Button certificateActionsButton = (Button)findViewById(R.id.certExtendedEditButton);
        TranslateHelper.setViewText(certificateActionsButton, this.getHostThread(), "891511", R.string.edit);
        certificateActionsButton.setOnClickListener(this);

        // Assumes the launching intent carries extras; a missing bundle throws here.
        Bundle parameters = getIntent().getExtras();
        mHexCertificate = parameters.getString("HexCertificate");
        mCertificateSerialNumber = parameters.getString("CertificateSerialNumber");
        mUserDefinedName = parameters.getString("UserDefinedName");
        mDefaultUserDefinedName = parameters.getString("DefaultUserDefinedName");
        mKeystoreName = parameters.getString("KeystoreName");
        mDeviceId = parameters.getString("DeviceId");

        // Runs last, because it needs the extras and mToSeparator that were set above.
        loadCertificateDetails();
    }
}
