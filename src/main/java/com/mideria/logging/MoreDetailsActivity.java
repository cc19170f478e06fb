/*
 * Shows the HTTP status and diagnostic code passed in the launching intent and lets the user email
 * the diagnostic logs. onCreate reads both extras and shows them under translated labels. The send
 * button builds the subject and body and picks at most one attachment: the logger's last zip when
 * a name exists, otherwise the file at MCMLogAdapter's current log index.
 */
package com.mideria.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.HostThreadWrapper;

import java.util.ArrayList;

public class MoreDetailsActivity extends BaseWorkflowActivity implements View.OnClickListener {
	
	/**
	 * Filled from the HttpStatus and DiagnosticCode intent extras in onCreate; null when an extra
	 * is absent.
	 */
	private String httpStatus, diagnosticCode;
	
	/**
	 * The system back key only finishes this activity, while the on-screen back button opens the
	 * main menu intent.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id == R.id.backToMenuBtn)
		{
				startActivity(getMainMenuIntent());
		}
		else if (id == R.id.sendDiagnosticsLogButton)
			{
				PackageManager manager = getPackageManager();
				String email = getAdminEmailAddress();
				String workflowID;
				
				workflowID = HostThreadWrapper.getInstance().getWorkflowProperties().getCarrierId();
				// Fallback version, used only if the package lookup throws.
				String mcmVersion = "3.0";
				try
				{
					PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
					mcmVersion = info.versionName;
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					e.printStackTrace();
				}
				
				String subject = "MyID Identity Agent v" + mcmVersion + " diagnostic logs";				
				String androidInfo = getAndroidSdkInfo();
				String content = buildDiagnosticText(workflowID, "256", androidInfo, httpStatus, diagnosticCode);
				String attachmentPath = "";
				String zippedLogs = getHostThread().getLogger().getLastZipFilename();
								
				ArrayList<String> attachment = new ArrayList<String>();
				// When a last zip name exists, the file is attached only if it is non-empty, and
				// MCMLogAdapter is not consulted.
				if (zippedLogs != null && zippedLogs.length() != 0)
				{
					ApplicationFile file = new ApplicationFile(zippedLogs);  		
					if (file.getFileSize() != 0)
					{
						attachmentPath = file.getFilePath();
						attachment.add(attachmentPath);
					}
				}
				else
				{
					MCMLogAdapter logAdapter = new MCMLogAdapter();
					
					// getLogFilePath returns an empty string when there is no zip name, and an
					// index of -1 also skips the attachment; in either case the email is still
					// sent.
					int index = logAdapter.getCurrentLogIndex();					
					attachmentPath = logAdapter.getLogFilePath(index);
					
					if (index != -1 && attachmentPath.isEmpty() == false)
					{					
						attachment.add(attachmentPath);
					}
				}

				sendDiagnosticEmail(this, email, "", subject, content, "vnd.android.cursor.dir/email", attachment);
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_details);
		getActionBar().hide();

		ImageButton backToMenuButton = (ImageButton) findViewById(R.id.backToMenuBtn);
		backToMenuButton.setOnClickListener(this);

		//get data
		httpStatus = getIntent().getStringExtra("HttpStatus");
		diagnosticCode = getIntent().getStringExtra("DiagnosticCode");
		
		String strTitle = TranslateHelper.translateFromThreadWithId(getHostThread(), "891376", R.string.more_details_header);
		String strHttpStatus = TranslateHelper.translateFromThreadWithId(getHostThread(), "891377", R.string.http_status);
		String strDiagnosticCode = TranslateHelper.translateFromThreadWithId(getHostThread(), "891378", R.string.diagnostic_code);
		
		TextView headerText = (TextView) findViewById(R.id.headerText);
		headerText.setText(strTitle);
		
		TextView subHeaderText = (TextView) findViewById(R.id.subHeaderText);
		// A missing extra is null, and string concatenation shows it as the text null.
		String subHdrText = strHttpStatus + ": " + httpStatus + "\n" + strDiagnosticCode + ": " + diagnosticCode;
		subHeaderText.setText(subHdrText);
		
		Button btnDiagnosticsLog = (Button) findViewById(R.id.sendDiagnosticsLogButton);
        btnDiagnosticsLog.setOnClickListener(this);
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

}
