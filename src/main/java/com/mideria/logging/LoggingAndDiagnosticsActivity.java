/*
 * Shows the saved workflow history as a list of tappable log rows and lets the user email the logs
 * for any one row. On each resume, loadEntries calls loadWorkflowHistory, which reads and parses
 * the history file, reverses each per-field array in step, and builds one LogEntry per index; the
 * inner adapter then draws those entries. A row's position is also the index into the parsed
 * history arrays, which getStatusColor and the email handler read directly, so entries and those
 * arrays must stay in the same order. Tapping a row flips its expanded flag and redraws the list.
 */
package com.mideria.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.R;
import com.mideria.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoggingAndDiagnosticsActivity extends BaseWorkflowActivity implements View.OnClickListener {
	/**
	 * Set to this activity in onCreate; the adapter's email handler passes it to
	 * sendDiagnosticEmail.
	 */
	private Context context;

	/**
	 * Rebuilt from scratch by loadWorkflowHistory; index i holds the row built from index i of the
	 * workflowHistory arrays.
	 */
	private List<LogEntry> entries = new ArrayList<LogEntry>();
	private LogEntryAdapter adapter = null;
	/**
	 * Parsed history whose parallel arrays are reversed in place during a load; stays null until a
	 * non-empty history file is parsed.
	 */
	private WorkflowHistory.WorkflowHistoryNodes workflowHistory = null;

    private int getColor(Resources resources, int id)
    {
        return resources.getColor(id);
    }

	/**
	 * Turns a timestamp with a numeric zone offset into the dd MMM yyyy HH:mm display form.
	 * Because sdfValid has no zone of its own, the output uses the device's default time zone.
	 * Locale.US keeps month names and parsing the same whatever the device language.
	 */
	private String formatDateTime(String strDate) {

		String dateFormat = "dd MMM yyyy HH:mm";
		String timeFormat1 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

		boolean tryAgain = false;
		SimpleDateFormat sdf1 = new SimpleDateFormat(timeFormat1, Locale.US);
		SimpleDateFormat sdfValid = new SimpleDateFormat(dateFormat, Locale.US);
		String strValidUntil = null;

		// on failure, retry once with "00" appended; if that fails too, the input is returned unchanged
		do {
			try {
				Date d = null;
				// The retry appends two zeros to the end, so an input ending in +01 is tried again
				// ending in +0100.
				if (tryAgain == true) { d = sdf1.parse(strDate+"00"); }
				else { d = sdf1.parse(strDate); }

				strValidUntil = sdfValid.format(d);
				tryAgain = false;

			} catch (ParseException e) {
				// Flipping the flag makes the first failure run the loop once more and the second
				// failure end it; strValidUntil keeps the raw input that was set on the first
				// failure.
				tryAgain = !tryAgain;
				if (tryAgain == false) { Logger.error("Failed to parse UTC time: ", e.getMessage()); }
				else { strValidUntil = strDate; }
			}

		} while(tryAgain);

		return strValidUntil;
	}

	/**
	 * The position is the clicked row and matches entries; notifyDataSetChanged makes the adapter
	 * call getView again, which reads the new flag.
	 */
	private void toggleEntry(AdapterView<?> parent, View view, int position, long id)
	{
		LogEntry logEntry = entries.get(position);
		logEntry.setExpanded(!logEntry.isExpanded());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Arrays.asList returns a view backed by the given array, so Collections.reverse reorders the
	 * caller's array itself; callers ignore the returned copy and rely on that.
	 */
	private String[] reverseArray(String[] array)
	{
		List<String> list = Arrays.asList(array);
		Collections.reverse(list);
		return list.toArray(new String[0]);
	}

	/**
	 * The position is a list row index used directly into m_status, which is why the history
	 * arrays are reversed before entries are built.
	 */
	private int getStatusColor(int position)
	{
		int result = getColor(getResources(), R.color.black);
		
		String statusCode = workflowHistory.m_status[position];
		if(statusCode.equals("891393"))
		{
		}
		else if(statusCode.equals("891395"))
		{
		}

		return result;
	}

	/**
	 * Runs from onResume. The adapter and click listener are attached only when at least one entry
	 * was loaded; with no entries the ListView is left as it was.
	 */
	private void loadEntries()
	{
		loadWorkflowHistory();

		ListView listView = (ListView)findViewById(R.id.listViewLoggingEntries);
		
		if(entries != null && entries.size() > 0)
		{
			adapter = new LogEntryAdapter(this, entries);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					toggleEntry(parent, view, position, id);
				}
			});
		}
	}

	private void loadWorkflowHistory()
	{
		entries.clear();

		String fileName = LoggerAndroid.getWorkflowHistoryFileName();
		ApplicationFile file = new ApplicationFile(fileName);

		// Parsing happens only when the file has content and the text read from it is non-empty.
		if (file.getFileSize() != 0)
		{
			String workflowHistoryXML = file.readFromFile();
			if (workflowHistoryXML != null  &&  !workflowHistoryXML.isEmpty())
			{
				workflowHistory = LoggerAndroid.parseWorkflowHistoryXML(workflowHistoryXML);
			}
		}

		if(workflowHistory == null)
		{
			return;
		}

		// reverse all arrays in place
		 reverseArray(workflowHistory.m_datetime);
		 reverseArray(workflowHistory.m_workflowName);
		 reverseArray(workflowHistory.m_status);
		 reverseArray(workflowHistory.m_display_status);
		 reverseArray(workflowHistory.m_http_status);
		 reverseArray(workflowHistory.m_diagnostic_code);
		 reverseArray(workflowHistory.m_error_type);
		 reverseArray(workflowHistory.m_error_description);
		 reverseArray(workflowHistory.m_file_name);

		 // Labels are translated once here and shared by every row built in the loop.
		 String http_status = TranslateHelper.translateFromThreadWithId(getHostThread(), "891377", R.string.http_status);
		 String diagnostic_code = TranslateHelper.translateFromThreadWithId(getHostThread(), "891378", R.string.diagnostic_code);
		 String translateEmailLogs = TranslateHelper.translateFromThreadWithId(getHostThread(), "891392", R.string.email_logs);

		// m_id supplies the row count, and every other array is indexed with the same i, so each
		// must be at least as long as m_id. m_id is not reversed, but only its length is used.
		for(int i=0; i<workflowHistory.m_id.length; i++)
		{
			String dateTime = formatDateTime(workflowHistory.m_datetime[i]);
			String workflowName = workflowHistory.m_workflowName[i];
			String status = workflowHistory.m_display_status[i];
			String httpStatus = workflowHistory.m_http_status[i];
			String diagnosticCode = workflowHistory.m_diagnostic_code[i];
			String temp = null;
			// A null or empty value becomes null; otherwise it becomes the label, a colon, a line
			// break and the value. For example, a value of 404 with the label HTTP status gives
			// HTTP status: followed by 404 on the next line.
			if(httpStatus != null && httpStatus.length() != 0){temp = http_status + ":" + "\n" + httpStatus;}
			httpStatus = temp;
			temp = null;
			if(diagnosticCode != null && diagnosticCode.length() != 0){temp = diagnostic_code + ":" + "\n" + diagnosticCode;}
			diagnosticCode = temp;			
			
			LogEntry entry = new LogEntry(dateTime, workflowName, status, httpStatus, diagnosticCode, translateEmailLogs);
			entries.add(entry);
		}
	}
	
	/**
	 * Fills the accessibility event with only the header's text. Returning true reports the event
	 * as fully populated, so child views add nothing.
	 */
	@Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        String text = "";
        TextView heading = (TextView) findViewById(R.id.loggingAndDiagnosticsHeaderText);
        if (heading != null) {
            text = text + heading.getText();
        }

        event.getText().add(text);
        return true;
    }
	
	/**
	 * Draws each LogEntry as a row and handles taps on each row's email link; items is the same
	 * list object as entries.
	 */
	private class LogEntryAdapter extends ArrayAdapter<LogEntry> implements View.OnClickListener
	{
		List<LogEntry> items = null;

		LogEntryAdapter(Context context, List<LogEntry> values)
		{
			super(context, R.layout.logging_and_diagnostics_row, values);
			items = values;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			LogEntry entry =  items.get(position);
			// A new row is inflated on every call instead of reusing the recycled view. This means
			// removing tableRow below affects only this row, and an expanded row always starts
			// from the full layout.
			view = getLayoutInflater().inflate(R.layout.logging_and_diagnostics_row, parent, false); 
			
			TableLayout tableLayout = (TableLayout)view.findViewById(R.id.tableLayout); 
	        TableRow tableRow = (TableRow)view.findViewById(R.id.tableRow2);
			TextView textViewDateTime = (TextView)view.findViewById(R.id.textViewDateTime);
			TextView textViewAction = (TextView) view.findViewById(R.id.textViewAction);
			TextView textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
			TextView textViewHttpStatus = (TextView) view.findViewById(R.id.textViewHttpStatus);
			TextView textViewDiagnosticCode = (TextView) view.findViewById(R.id.textViewDiagnosticCode);
			TextView textViewEmailLogs = (TextView)view.findViewById(R.id.textViewEmailLogs);
			// The tag carries the row position so the shared onClick knows which history index to
			// email.
			textViewEmailLogs.setTag(Integer.valueOf(position));
			textViewEmailLogs.setOnClickListener(this);
			
			int statusColor = getStatusColor(position);
			int blueColor = getColor(getResources(), R.color.MideriaLightBlue);
			
			textViewDateTime.setTextColor(statusColor);
			textViewAction.setTextColor(statusColor);
			textViewStatus.setTextColor(statusColor);
			
			if(entry.isExpanded()) 
			{
				textViewHttpStatus.setTextColor(statusColor);
				textViewDiagnosticCode.setTextColor(statusColor);

				textViewHttpStatus.setText(entry.getHttpStatus());
				textViewDiagnosticCode.setText(entry.getDiagnosticCode());
				
				textViewEmailLogs.setTextColor(blueColor);
				textViewEmailLogs.setText(entry.getEmailLogsText());
				textViewEmailLogs.setVisibility(View.VISIBLE);
			}
			else 
			{
	            // Collapsed rows drop tableRow2 from this row's layout, so nothing inside it is
	            // shown.
	            tableLayout.removeView(tableRow);
			}
			
			textViewDateTime.setText(entry.getDateTime());
			textViewAction.setText(entry.getWorkflowName());
			textViewStatus.setText(entry.getStatus());
			
			return view;
		}

		public void onClick(View v) 
		{
			if(v.getId() == R.id.textViewEmailLogs)
			{
				// The position indexes the reversed history arrays directly and matches the row
				// the link was drawn in.
				int position = (Integer)v.getTag();
				Logger.info("Email link clicked: ", position);

				String email = getAdminEmailAddress();
				String androidInfo = getAndroidSdkInfo();
				String workflowID;
				
				workflowID = HostThreadWrapper.getInstance().getWorkflowProperties().getCarrierId();
				// Fallback version, used only when the package lookup throws.
				String mcmVersion = "4.1";
		        PackageManager manager = getPackageManager();
		        try {
		            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
					mcmVersion = info.versionName;
		        } catch (PackageManager.NameNotFoundException e) {
		            e.printStackTrace();
		        }
		        String subject = "MyID Identity Agent v" + mcmVersion + " diagnostic logs";
				String httpStatus = workflowHistory.m_http_status[position];
				String diagnosticCode = workflowHistory.m_diagnostic_code[position];
				String content = buildDiagnosticText(workflowID, "256", androidInfo, httpStatus, diagnosticCode);
				String logFileName = workflowHistory.m_file_name[position];

				//if the log zip file doesn't exist, we will create one first then email the new file
				if(ApplicationFile.fileExists(logFileName) == false)
				{
					// The zip name must be at least 22 characters long or substring throws; its
					// first 22 characters name the debug and message logs that get zipped.
					String baseName = logFileName.substring(0,22);
					String debugFileName = "Debug_" + baseName + ".log";
					String messageFileName = "Message_" + baseName + ".log";

					List<String> fileNames = new ArrayList<String>();
					fileNames.add(debugFileName);
					fileNames.add(messageFileName);

					ApplicationFile.compressToZip(logFileName, fileNames, false); // Create logs-zip file

					// Asks the host thread to refresh its log files now that the zip has been
					// written.
					HostThreadWrapper.getInstance().getHostThread().updateLogFiles();
				}

				ApplicationFile file = new ApplicationFile(logFileName);
				ArrayList<String> attachment = new ArrayList<String>();
				// A missing or empty zip still sends the email, only without an attachment.
				if (file.getFileSize() != 0)
				{
					attachment.add(file.getFilePath());
				}
				
				sendDiagnosticEmail(context, email, "", subject, content, "vnd.android.cursor.dir/email", attachment);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Kept for the adapter's email handler, which needs this activity as its context.
		context = this;

		setContentView(R.layout.activity_logging_and_diagnostics);
		getActionBar().hide();

		ImageButton backToMenuButton = (ImageButton) findViewById(R.id.backToMenuBtn);
		backToMenuButton.setOnClickListener(this);

		// Translate all the top strings
		String header = TranslateHelper.translateFromThreadWithId(getHostThread(),"891382", R.string.logging_and_diagnostics);
		String date = TranslateHelper.translateFromThreadWithId(getHostThread(),"891385", R.string.logging_and_diagnostics_date);
		String time = TranslateHelper.translateFromThreadWithId(getHostThread(),"891386", R.string.logging_and_diagnostics_time);
		String action = TranslateHelper.translateFromThreadWithId(getHostThread(),"891387", R.string.logging_and_diagnostics_action);
		String status = TranslateHelper.translateFromThreadWithId(getHostThread(),"891388", R.string.logging_and_diagnostics_status);

		((TextView) findViewById(R.id.loggingAndDiagnosticsHeaderText)).setText(header);
		((TextView) findViewById(R.id.textViewDate)).setText(date);
		((TextView) findViewById(R.id.textViewTime)).setText(time);
		((TextView) findViewById(R.id.textViewAction)).setText(action);
		((TextView) findViewById(R.id.textViewStatus)).setText(status);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reloads the history file on every resume, so entries written while away appear when the
		// user comes back to this screen.
		loadEntries();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// adapter stays null until a load finds entries, hence the check.
		if (adapter != null) {
			adapter.clear();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View arg0) {
		// Only the back-to-menu button is handled; other ids do nothing.
		switch (arg0.getId()) {
		case R.id.backToMenuBtn:
			startActivity(getMainMenuIntent());
			break;
		}
	}
}
