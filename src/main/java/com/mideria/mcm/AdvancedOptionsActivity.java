/*
 * Lists advanced options and acts on the one tapped: opening logging and diagnostics, confirming
 * identity removal, or launching manual provisioning. Labels and resource ids are rebuilt together
 * so that a list position indexes both. Identity removal and finished provisioning are not carried
 * out here. Each ends the screen with RESULT_OK and a start_state extra holding an ActivityCode
 * ordinal, and the calling activity acts on that result.
 */
package com.mideria.mcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.LoggingAndDiagnosticsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Small screen to let the user choose between displaying logging and diagnostics, or removing the user identity from the device.
 *
 */
public class AdvancedOptionsActivity extends BaseWorkflowActivity implements View.OnClickListener {
	/**
	 * Parallel to optionIds: the label at each index belongs to the id at the same index, so both
	 * lists must be cleared and filled together.
	 */
	private List<String> optionLabels = new ArrayList<>();

	private List<Integer> optionIds = new ArrayList<>();

	/**
	 * True while the removal confirmation dialog is open. It is set in showRemoveIdentityDialog
	 * and cleared by that dialog's button and cancel listeners.
	 */
	private AtomicBoolean dialogShowing = new AtomicBoolean( false );

	/**
	 * Matched in onActivityResult to recognise the return from ManualProvisionActivity.
	 */
	private final int provisionRequestCode = 6;
	
	/**
	 * Binds each label into android.R.id.text1 of simple_list_item_1, reusing convertView when the
	 * list supplies one.
	 */
	private class OptionsAdapter extends ArrayAdapter<String> {
		List<String> items = null;

        OptionsAdapter(Context context, List<String>items){
			super(context, R.layout.simple_list_item_1, items);
			this.items = items;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();

            View listItem = convertView;

            if (listItem == null) {
				listItem = inflater.inflate( R.layout.simple_list_item_1, parent, false );
			}

            String currentItem = items.get(position);
            TextView itemText = (TextView) listItem.findViewById(android.R.id.text1);
            itemText.setText(currentItem);

            return listItem;
        }
    };

	/**
	 * Dispatches on the string resource id stored at the tapped position rather than on the
	 * position itself, so the order built in buildOptionList can change without breaking this. An
	 * id with no branch is ignored.
	 */
	private void onOptionSelected( AdapterView<?> parent, View view, int position, long id ) {

		int optionId = optionIds.get( position ).intValue();

		if (optionId == R.string.logging_and_diagnostics_option) {
			Intent intent = new Intent( this, LoggingAndDiagnosticsActivity.class );
			startActivity( intent );
		} else if (optionId == R.string.remove_identity_option) {
			showRemoveIdentityDialog();
		} else if (optionId == R.string.provision_mobile_identity_option) {
			startManualProvisioning();
		}

	}

	private void showOptions() {
		// Rebuild the option list as the provisioning option depends on the client validity
		buildOptionList();

		// buildOptionList always adds at least two labels, so the adapter and click listener are
		// always set here.
		ListView listView = (ListView) findViewById(R.id.listViewOptions);
		if ((optionLabels != null) && (optionLabels.size() > 0)) {
			listView.setAdapter(new OptionsAdapter(this, optionLabels));
			listView.setOnItemClickListener(
					new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							onOptionSelected( parent, view, position, id );
						}
					}
					);
		}
	}

	private void showRemoveIdentityDialog() {

		// Only show one confirmation dialog at a time
		if( !dialogShowing.compareAndSet(false, true))
			return;

		// prompt the user to confirm that they genuinely
		// want to do this!
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Each text is the host thread's translation under its id, with the local string resource
		// as the default.
		final String title = TranslateHelper.translateFromThreadWithId(getHostThread(), "891412", R.string.remove_identity_option);
		final String message = TranslateHelper.translateFromThreadWithId(getHostThread(), "891413", R.string.this_will_cause_removal);
		final String ok = TranslateHelper.translateFromThreadWithId(getHostThread(), "891510", R.string.btn_continue);
		final String cancel = TranslateHelper.translateFromThreadWithId(getHostThread(), "891505", R.string.btn_cancel);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cleared for either button so that a later tap can open the dialog again. The
				// negative button does nothing else, and the dialog dismisses itself.
				dialogShowing.set(false);

				if( which == DialogInterface.BUTTON_POSITIVE ) {
					// ok

					// go back to the calling activity so it can remove the identity
					Intent intent = new Intent();
					// The caller reads the ActivityCode ordinal from this extra to decide its next
					// step.
					intent.putExtra("com.mideria.mcm.start_state", IntentExtras.ActivityCode.REMOVE_IDENTITY.ordinal());
					setResult(Activity.RESULT_OK, intent);

					finish();
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back press or a tap outside dismisses the dialog without a button click, so the
				// flag must be cleared here too or the dialog could never reopen.
				dialogShowing.set(false);
			}
		};

		builder.setTitle(title)
				.setMessage(message)
				.setNegativeButton(cancel, buttonListener)
				.setPositiveButton(ok, buttonListener)
				.setOnCancelListener(cancelListener);

		// show() builds and displays the dialog, so the getButton calls below find real buttons.
		AlertDialog dialog = builder.show();

		centreDialogText(dialog);

		// set the content description of the buttons for screen readers
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription("Continue");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription("Cancel");

	}

	/**
	 * Passes the configured server URL when one exists. The result comes back through
	 * onActivityResult under provisionRequestCode.
	 */
	private void startManualProvisioning() {
		WorkflowProperties workflowProperties = HostThreadWrapper.getInstance().getWorkflowProperties();

		Intent intent = new Intent(this, ManualProvisionActivity.class);
		if (workflowProperties.hasUrl() ) {
			intent.putExtra(IntentExtras.url, workflowProperties.getUrl());
		}

		this.startActivityForResult(intent, provisionRequestCode);

	}

	/**
	 * Refills both lists in the same order: logging, then identity removal, then provisioning only
	 * while ClientValidity.current() reports Valid. A valid client gets positions 0, 1 and 2; any
	 * other state gets only 0 and 1.
	 */
	private void buildOptionList() {
		optionLabels.clear();
		optionIds.clear();

		optionLabels.add(	// Add Logging & Diagnostics option label
				TranslateHelper.translateFromThreadWithId(getHostThread(),
				"891382",
				R.string.logging_and_diagnostics_option));
		optionIds.add( R.string.logging_and_diagnostics_option);

		optionLabels.add( // Add Remove Identity option label
				TranslateHelper.translateFromThreadWithId(getHostThread(),
				"891412",
				R.string.remove_identity_option));
		optionIds.add( R.string.remove_identity_option);

		if ( ClientValidity.current() == ClientValidity.Valid) {
			optionLabels.add( // Add Provisioning option label
					TranslateHelper.translateFromThreadWithId(getHostThread(),
							"891070",
							R.string.provision_mobile_identity_option));
			optionIds.add( R.string.provision_mobile_identity_option);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful provisioning that returns data ends this screen. A cancelled or
		// data-less result leaves the user on the options list.
		if( requestCode == provisionRequestCode ) {
			// its us
			if( data != null && resultCode == Activity.RESULT_OK ) {
				// we are here after provisioning has been completed

				// resume from where we were (back to main / provisioning screen)
				data.putExtra("com.mideria.mcm.start_state", IntentExtras.ActivityCode.START_MANUAL_DEVICE_PROVISION.ordinal());

				// The provisioning result is passed on with only the start_state extra added, so
				// whatever ManualProvisionActivity put in it reaches the caller.
				setResult(Activity.RESULT_OK, data);

				finish();
			}
		}
	}

	@Override
	public void onClick( View view ) {
		// Only the back button is registered with this listener. It closes the screen without
		// calling setResult, so the caller sees RESULT_CANCELED.
		switch( view.getId() ) {
			case R.id.backToMenuBtn:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_advanced_options);

		getActionBar().hide();
		ImageButton backButton = (ImageButton)findViewById(R.id.backToMenuBtn);
		backButton.setOnClickListener(this);
		
		TextView headerLabel = (TextView)findViewById(R.id.headerText);
		headerLabel.setText( TranslateHelper.translateFromThreadWithId(getHostThread(),
				"891384",
				R.string.advancedOptionsHeader));
		
		showOptions();
	}
}
