/*
 * Java side of a log helper whose lookups happen in native code. Each query first reads the
 * workflow history file and passes its XML to native parsing, then asks native code for the
 * current log index or for the zip name at an offset. getLogFilePath turns that name into a file
 * path, and when the requested index is the current one it first refreshes the host thread's log
 * files. doZipCompression bundles one debug log and one message log into a zip.
 */
package com.mideria.logging;

import android.util.Log;

import com.mideria.mcm.HostThreadWrapper;

import java.util.ArrayList;
import java.util.List;

public class MCMLogAdapter
{
	/**
	 * Reads the workflow history file and hands its XML to the native side via parseWorkflowHistoryXML.
	 */
	private void loadWorkflowHistoryFile()
	{		
		String fileName = getWorkflowHistoryFileName();
		ApplicationFile file = new ApplicationFile(fileName);

		if (file.getFileSize() != 0)
		{
			String workflowHistoryXML = file.readFromFile();

			parseWorkflowHistoryXML(workflowHistoryXML);
		}
		else
		{
			Log.e("com.mideria.mcm", "Workflow history file doesn't exist");
		}
	}

	/**
	 * Reparses the history file on every call, so the index matches the file as it is now.
	 */
	protected int getCurrentLogIndex() 
	{
		loadWorkflowHistoryFile();
		return getInitializeLogIndex();		
	}
	
	protected boolean doesZipFileExist(String zipFileName) {

		ApplicationFile file = new ApplicationFile(zipFileName);  
		return (file.getFileSize() != 0);
	}
	
	/**
	 * Returns an empty string when native code gives no zip name. Calling getCurrentLogIndex here
	 * reloads the file a second time for the comparison.
	 */
	public String getLogFilePath(int index) 
	{
		loadWorkflowHistoryFile();
		String zipFileName = getZipFileName(index);

		if(zipFileName == null || zipFileName.isEmpty())
		{
			return "";
		}

		if(index == getCurrentLogIndex())
		{
			HostThreadWrapper.getInstance().getHostThread().updateLogFiles();
		}

		ApplicationFile file = new ApplicationFile(zipFileName);  
		return file.getFilePath();
	}

	protected boolean doZipCompression(String debugLog, String messageLog, String zipName)
	{
		List<String> allFiles = new ArrayList<String>();
		allFiles.add(debugLog);
		allFiles.add(messageLog);

		if(ApplicationFile.compressToZip(zipName, allFiles, false) == false) // Create logs-zip file
		{
			Log.e("com.mideria.mcm", "Failed to create log ZIP file");
			return false;
		}

		return true;
	}

	private native void parseWorkflowHistoryXML(String workflowHistoryXML);
	private native int getInitializeLogIndex();
	private native String getZipFileName(int backOffset);
	private native String getWorkflowHistoryFileName();
}
