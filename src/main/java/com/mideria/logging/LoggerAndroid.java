/*
 * Keeps a diagnostic log and a message log as files and archives them. startLogging chooses the
 * file names, and the two log calls create their ApplicationFile handles lazily and append to
 * them. endLogging zips both files, deletes the sources and records the zip name on success.
 * getAllLogFileInfo reports every zip file in the storage directory as XML, and several lookups
 * are declared native.
 */
package com.mideria.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LoggerAndroid {

	private static String DIAGNOSTIC_LOG_FILE_NAME = "DiagnosticLog.txt";
	private static String MESSAGE_LOG_FILE_NAME = "MessageLog.txt";
	/**
	 * Created on first write and set back to null by startLogging and endLogging, so the next
	 * write uses the current file name.
	 */
	private ApplicationFile mMessageLog;
	private ApplicationFile mDiagnosticLog;
	private String mMessageLogFileName = MESSAGE_LOG_FILE_NAME;
	private String mDiagnosticLogFileName = DIAGNOSTIC_LOG_FILE_NAME;
	private String mLastZipFileName = null;

	public final native boolean init();

	public static native String getSettingsAndPolicyFileName();

	public static native String getWorkflowHistoryFileName();

	public static native WorkflowHistory.WorkflowHistoryNodes parseWorkflowHistoryXML(
			String xmlFileName);

	public static native String getAdminEmailAddress(String job);

	public void deleteLogFile(String logfileName) {
		ApplicationFile log = new ApplicationFile(logfileName);
		log.deleteLogFile();
	}

	public void endLogging(String zipFileName) {
		List<String> filesList = new ArrayList<String>();
		filesList.add(mDiagnosticLogFileName);
		filesList.add(mMessageLogFileName);
		// compressToZip skips empty logs and deletes the sources only when a zip was written; if
		// both are empty, nothing is zipped and the logs stay.
		if (ApplicationFile.compressToZip(zipFileName, filesList, true)) {
			// Only a successful zip replaces the remembered name.
			mLastZipFileName = zipFileName;
		}
		mMessageLog = null;
		mDiagnosticLog = null;
	}

	public String getAllLogFileInfo() {
		StringBuilder logFileXML = new StringBuilder();
		logFileXML.append("<logfiles>");
		List<String> filenames = ApplicationFile.getAllZipFiles();
		for (String filename : filenames) {
			ApplicationFile log = new ApplicationFile(filename);
			long size = log.getFileSize();
			logFileXML.append("<file name=\"");
			logFileXML.append(filename);
			logFileXML.append("\" size=");
			logFileXML.append("\"");
			logFileXML.append(size);
			logFileXML.append("\"/>");
		}
		logFileXML.append("</logfiles>");
		return logFileXML.toString();
	}

	String getLastZipFilename() {
		return mLastZipFileName;
	}

	public String getTimeStamp() {
		TimeZone tzL = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		df.setTimeZone(tzL);
		String utcTime = df.format(new Date());

		int length = utcTime.length();
		// Cuts the last two digits of the zone offset, so a stamp ending ".123+0000" becomes
		// ".123+00".
		if (length >= 2) {
			utcTime = utcTime.substring(0, length - 2);
		}
		return utcTime;
	}

	public void logToDiagnosticLog(String str) {
		if (mDiagnosticLog == null) {
			mDiagnosticLog = new ApplicationFile(mDiagnosticLogFileName);
		}
		// The text is written as given; no line separator is added.
		mDiagnosticLog.appendLineToFile(str);
	}

	public void logToMessageLog(String str) {
		if (mMessageLog == null) {
			mMessageLog = new ApplicationFile(mMessageLogFileName);
		}
		mMessageLog.appendLineToFile(str);
	}

	/**
	 * Only names are changed here; no file is created until the first log call.
	 */
	public void startLogging(String diagnosticLogFileName, String messageLogFileName) {
		mDiagnosticLogFileName = diagnosticLogFileName;
		mMessageLogFileName = messageLogFileName;
		mMessageLog = null;
		mDiagnosticLog = null;
	}

}
