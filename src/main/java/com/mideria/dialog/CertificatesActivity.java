/*
 * Lists credentials as certificate rows and keeps the list in step with local broadcasts from
 * CredentialNotify. onStart empties the adapter, registers a receiver for six notification actions
 * and calls CredentialNotify.OnStart. The receiver routes each action to an on* hook, and the add
 * and remove hooks update CertAdapter, which merges rows by serial and keeps them sorted. Tapping
 * an unselected row loads its Credential and opens CertificatesExtendedActivity with the
 * certificate as hex plus naming extras. stopNotifications undoes onStart; it runs from onPause
 * when the screen is finishing, or otherwise from onStop.
 */
package com.mideria.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mideria.util.HexUtils;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.R;
import com.mideria.myIDSecurityLibrary.Credential;
import com.mideria.myIDSecurityLibrary.CredentialNotify;

import java.io.Serializable;
import java.util.Comparator;
import java.util.EnumSet;

public class CertificatesActivity 
extends BaseWorkflowActivity 
implements View.OnClickListener 
{

	/**
	 * Row model for CertAdapter. selected starts false and addCredential resets it to false; the
	 * comparator puts selected rows first and the click handler ignores them.
	 */
	private static class CertEntry {
		boolean selected = false;
		String credentialId = "";
		String serial = "";
		String title = "";
		String name = "";
		String subtitle = "";
		int sort = 0;
    }

	/**
	 * Raw Comparator whose compare casts both arguments to CertEntry, so it only works on lists of
	 * CertEntry and throws ClassCastException otherwise.
	 */
	private static class CertComparator implements Serializable, Comparator {
		 // selected entries first, then ascending sort value, then credential id
		 public int compareEntries(CertEntry o1, CertEntry o2) {
             if(o1.selected != o2.selected) 
             	return o1.selected == false ? 1 : -1;
             if(o1.sort != o2.sort) 
             	return o1.sort > o2.sort ? 1 : -1;
             // Reached only when selection and sort tie; for example, two unselected rows with
             // sort 3 and ids "c1" and "c2" put "c1" first.
             return o1.credentialId.compareTo(o2.credentialId);
		 }
		 
         @Override
         public int compare(Object lhs, Object rhs){ 
			 return compareEntries((CertEntry)lhs, (CertEntry)rhs);
         }
	 }

	 /**
	  * Inner rather than static because getView needs the activity's getLayoutInflater; it
	  * inflates certificate_row itself, so the resource id passed to the constructor is not used
	  * for rows.
	  */
	 private class CertAdapter 
	 extends ArrayAdapter<CertEntry> 
	 {
		 CertComparator sorter = new CertComparator();

		 CertAdapter(Context context, int textViewResourceId) {
			 super(context, textViewResourceId);
		 }

		 /**
		  * Adds one row per certificate serial. The credential must be found, and its first
		  * certificate property array must hold more than three strings: index 1 becomes the title
		  * and index 3 the subtitle. A missing credential or an empty property list is logged at
		  * debug, while a null or short array is skipped without a log.
		  */
		 void addCredential(String credentialId) {
			 String logLine = null;
			 Credential credential = Credential.Get(credentialId, EnumSet.of(Credential.DesiredCredential.ALL)); 
			 if (credential != null) {
				 Object[] properties = Credential.GetCertificateProperties(credentialId);
				 if (properties.length > 0) {
					 String[] certProps = (String[])properties[0];
					 if(certProps != null && certProps.length > 3) {
						 // A serial already in the list means the same certificate under a new id:
						 // the existing row takes the new id, is unselected, and the method
						 // returns without adding a row.
						 for(int row = 0; row < getCount(); ++row) {
							 if(getItem(row).serial.equals(credential.serial)) {
								 getItem(row).credentialId = credentialId;
								 getItem(row).selected = false;
								 return;
							 }
						 }
						 CertEntry certEntry = new CertEntry();
						 certEntry.credentialId = credentialId;
						 certEntry.serial = credential.serial;
						 certEntry.sort = credential.sort;
						 certEntry.title = certProps[1];
						 certEntry.name = credential.userDefinedName;
						 certEntry.subtitle = certProps[3];
						 add(certEntry);
						 sort(sorter);
					 }
				 } else {
					 logLine = "CertAdapter.addCredential: properties.length is NOT greater than zero";
				 }
			 } else {
				 logLine = "CertAdapter.addCredential: credential is null";
			 }

			 if(logLine != null) {
				 logLine(Log.DEBUG, TAG, logLine);
			 }
		 }
		 
		 /**
		  * Removes only the first row with a matching id; an unknown id leaves the list unchanged.
		  */
		 void removeCredential(String credentialId) {
			 for(int row = 0; row < getCount(); ++row) {
				 if(getItem(row).credentialId.equals(credentialId)) {
					 remove(getItem(row));
					 break;
				 }
			 }
		 }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CertEntry certEntry = getItem(position);
			
			LayoutInflater inflater = getLayoutInflater();
			
			View rowView;
			
			// Rows are recycled, so all four texts are set on every call to clear values left from
			// an earlier position; the top-right text is always blank.
			if( convertView == null ) {
				rowView = inflater.inflate(R.layout.certificate_row, parent, false);
			} else {
				rowView = convertView;
			}

			TextView textViewTopLeft     = (TextView)rowView.findViewById(R.id.textViewTopLeft);
			TextView textViewTopRight    = (TextView)rowView.findViewById(R.id.textViewTopRight);
			TextView textViewBottomLeft  = (TextView)rowView.findViewById(R.id.textViewBottomLeft);
			TextView textViewBottomRight = (TextView)rowView.findViewById(R.id.textViewBottomRight);

			textViewTopLeft.setText(certEntry.title);
			textViewTopRight.setText("");
			textViewBottomLeft.setText(certEntry.name);
			textViewBottomRight.setText(certEntry.subtitle);
			
			rowView.setContentDescription("Certificate row "+position);

			return rowView;
		}
	}
	 
	private static final String TAG = "CertificatesActivity";
	/**
	 * Carriage returns are dropped and line feeds become spaces, so each message is one logcat
	 * line; for example "a\r\nb" is logged as "a b".
	 */
	static void logLine( int lvl, String tag, String text ) {
		
		Log.println( lvl, tag, text.replaceAll("\r", "").replace('\n',' ') );
	}

	private BroadcastReceiver receiver;
	/**
	 * Set true in onResume and false just before the details screen starts; onPause reads it when
	 * deciding whether to tear down notifications.
	 */
	private Boolean resumed;

	/**
	 * Set by the row click handler and read by openCertificateDetails, which runs only after it is
	 * non-null.
	 */
	protected   Credential selectedCredential;
	protected   CertAdapter adapter;
	
	private void setListEnabled( boolean enabled ) {
		findViewById(R.id.listViewCertificates).setEnabled(enabled);
	}

	private void setupList() {
		ListView list = (ListView)findViewById(R.id.listViewCertificates);
		
		list.setAdapter( adapter );
		
		list.setOnItemClickListener( 
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Selected rows do nothing, and a credential that can no longer be found opens
					// nothing.
					if( !adapter.getItem(position).selected ) {
						selectedCredential = 
								Credential.Get( 
										adapter.getItem(position).credentialId, 
										EnumSet.of(Credential.DesiredCredential.ALL) 
								);
						
						if( selectedCredential != null ) {
							openCertificateDetails();
						}
					}
				}
			} // end-class anonymous listener
		);
	}

	/**
	 * Nulling receiver is the marker onStop checks, so teardown already done in onPause is not
	 * repeated.
	 */
	private void stopNotifications() {
		logLine(Log.DEBUG, TAG, "stopping notification mechanism");
		CredentialNotify.OnStop();
		adapter.clear();
		if(receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
	}

	protected void onAddCredentialStart(String reason) {
		logLine(Log.DEBUG, TAG, "addCredentialStart " + reason);
	}
	protected void openCertificateDetails() {
		// The list stays disabled until onResume, so a second tap cannot start another details
		// screen while this one is launching.
		setListEnabled(false);
		
		// Each byte becomes two uppercase hex digits with no separator; for example, bytes 0x0A
		// and 0xFF give "0AFF", and a null certificate gives an empty string.
		StringBuffer hexCert = HexUtils.toHexString( selectedCredential.certificate );

		Intent certificateDetailsIntent = new Intent(CertificatesActivity.this, CertificatesExtendedActivity.class);
		certificateDetailsIntent.putExtra("HexCertificate", hexCert.toString());
		certificateDetailsIntent.putExtra("CertificateSerialNumber", selectedCredential.serial);
		certificateDetailsIntent.putExtra("UserDefinedName", selectedCredential.userDefinedName);
		certificateDetailsIntent.putExtra("DefaultUserDefinedName", selectedCredential.defaultUserDefinedName);
		certificateDetailsIntent.putExtra("KeystoreName", selectedCredential.deviceName );
		certificateDetailsIntent.putExtra("DeviceId", selectedCredential.deviceID );

		resumed = false;
		startActivity( certificateDetailsIntent );
	}
	protected void onAddCredential(String credentialId) {
		logLine(Log.DEBUG, TAG, "addCredential " + credentialId);
		adapter.addCredential(credentialId);
	}
	protected void onAddCredentialStop(String reason) {
		logLine(Log.DEBUG, TAG, "addCredentialStop " + reason);
		TextView none = (TextView)findViewById(R.id.textViewCertificatesNone);
		// The list and the none text swap by adapter emptiness; in this class their visibility
		// changes only here, when an add batch ends.
		findViewById(R.id.listViewCertificates).setVisibility(adapter.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		none.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
	}
	protected void onRemoveCredentialStart(String reason) {
		logLine(Log.DEBUG, TAG, "removeCredentialStart " + reason);
	}
	protected void onRemoveCredential(String credentialId) {
		logLine(Log.DEBUG, TAG, "removeCredential " + credentialId);
		adapter.removeCredential(credentialId);
	}
	protected void onRemoveCredentialStop(String reason) {
		logLine(Log.DEBUG, TAG, "removeCredentialStop " + reason);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View clikee) {
		if( clikee.getId() == R.id.backToMenuBtn ) {
			finish();
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_certificates );
		getActionBar().hide();
		
		// Created before setupList binds it to the ListView and before onStart first clears it.
		adapter = new CertAdapter(this, 0);

		TranslateHelper.setViewText( (TextView)findViewById( R.id.headerText ), getHostThread(), "891415", R.string.tap_certificate_info ); //$NON-NLS-1$
		TranslateHelper.setViewText( (TextView)findViewById( R.id.textViewCertificatesNone ), getHostThread(), "891432", R.string.view_certificates_none ); //$NON-NLS-1$

		final ImageButton backButton = (ImageButton) findViewById( R.id.backToMenuBtn );
		backButton.setOnClickListener( this );
		
		setupList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// stopNotifications runs once per start: here when the screen is closing, or in onStop
		// otherwise, so a pause without a stop (e.g. under a system dialog) keeps the list.
		if (resumed == true && isFinishing()) {
			stopNotifications();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		setListEnabled(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start begins from an empty list; rows are rebuilt from the Add broadcasts that
		// follow.
		adapter.clear();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mideria.myIDSecurityLibrary.CredentialNotify.Add");
		filter.addAction("com.mideria.myIDSecurityLibrary.CredentialNotify.Remove");
		filter.addAction("com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Start");
		filter.addAction("com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Stop");
		filter.addAction("com.mideria.myIDSecurityLibrary.CredentialNotify.Remove.Start");
		filter.addAction("com.mideria.myIDSecurityLibrary.CredentialNotify.Remove.Stop");
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				logLine(Log.VERBOSE, TAG, "onReceive " + action);
				// The reason extra may be absent, and in this class the hooks only log it; actions
				// outside the six registered ones fall through the chain untouched.
				String reason = intent.getStringExtra("com.mideria.myIDSecurityLibrary.CredentialNotify.Reason");
				if (action.equals("com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Start")) {
					CertificatesActivity.this.onAddCredentialStart(reason);
				} else if (action.equals("com.mideria.myIDSecurityLibrary.CredentialNotify.Add")) {
					String credentialId = intent.getStringExtra("com.mideria.myIDSecurityLibrary.CredentialId");
					CertificatesActivity.this.onAddCredential(credentialId);
				} else if (action.equals("com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Stop")) {
					CertificatesActivity.this.onAddCredentialStop(reason);
				} else if (action.equals("com.mideria.myIDSecurityLibrary.CredentialNotify.Remove.Start")) {
					CertificatesActivity.this.onRemoveCredentialStart(reason);
				} else if (action.equals("com.mideria.myIDSecurityLibrary.CredentialNotify.Remove")) {
					String credentialId = intent.getStringExtra("com.mideria.myIDSecurityLibrary.CredentialId");
					CertificatesActivity.this.onRemoveCredential(credentialId);
				} else if (action.equals("com.mideria.myIDSecurityLibrary.CredentialNotify.Remove.Stop")) {
					CertificatesActivity.this.onRemoveCredentialStop(reason);
				}
			}
		};
		// Registered before CredentialNotify.OnStart, so the receiver is in place when
		// notifications begin.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		CredentialNotify.OnStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops here unless onPause has already done it as the screen closed.
		if (receiver != null) {
			stopNotifications();
		}
	}
}
