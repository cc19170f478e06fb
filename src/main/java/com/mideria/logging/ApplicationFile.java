package com.mideria.logging;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApplicationFile {

	private String appFilename = null;
	
	/**
	 * Constructor
	 * 
	 * @param filename
	 *            The name of the log file
	 */
	public ApplicationFile(String filename) {

        // Get the file name
        appFilename = filename;

        // Log the path to storage
        if (extDir != null) {
            Log.v("com.mideria.mcm", "External Storage directory: " + extDir.getAbsolutePath());
        } else {
            Log.e("com.mideria.mcm", "Failed to get External Storage directory");
        }
	}
	
	/**
	 * Add a logfile to an existing zip file
	 * @param log The ApplicationFile to add to the zip
	 * @param zos The ZipOutputStream to write to
	 * @throws IOException if any error occurs
	 */
	private static void addToZipFile(ApplicationFile log, ZipOutputStream zos) throws IOException {
		String path = log.getFilePath();
		Log.d("com.mideria.mcm", "Writing '" + path + "' to zip file");
		File file = new File(path);
		
		FileInputStream fis = new FileInputStream(file);
		ZipEntry zipEntry = new ZipEntry(log.getFilename());
		zos.putNextEntry(zipEntry);
		
		// Read from the input file, writing to the output zip file
		byte[] bytes = new byte[1024];
		int length;
		while ((length = fis.read(bytes)) >= 0) {
			zos.write(bytes, 0, length);
		}
		
		zos.closeEntry();
		fis.close();
	}
	
	/**
	 * Compress a list of log files into a zip file
	 * 
	 * @param zipFilename
	 *            Name of the zip file
	 * @param filenames
	 *            A list of files to be added
	 * @param deleteSources
	 *            If true then the original files will be deleted
	 * @return true if the zip file was created
	 */
	public static boolean compressToZip(String zipFilename, List<String> filenames, boolean deleteSources) {

		boolean ok = false;
		try {
		
			// Get a list of files to add to the zip file
			List<String> validLogs = new ArrayList<String>();
			for (String filename : filenames) {
				ApplicationFile log = new ApplicationFile(filename);
				if (log.getFileSize() != 0L)
					validLogs.add(filename);
			}
				
			// Do we have any files to create a zip with?
			if (validLogs.isEmpty() == false) {
				
				// Get the output stream
				ApplicationFile zipFile = new ApplicationFile(zipFilename);
				FileOutputStream fos = new FileOutputStream(zipFile.getFilePath());
				ZipOutputStream zos = new ZipOutputStream(fos);
				
				for (String filename : validLogs)
					addToZipFile(new ApplicationFile(filename), zos);
				
				zos.close();
				fos.close();
		
				// Delete the originating files if required
				if (deleteSources) {
					for (String filename : filenames)
						new ApplicationFile(filename).deleteLogFile();
				}
				
				ok = true;
			}
				
		}
		catch (Exception e){
            Log.e("com.mideria.mcm", "Error creating zip file: " + e.getMessage());
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Find out if a filename already exists
	 * 
	 * @param filename The filename to test
	 * 
	 * @return true if the file already exists
	 */
	public static boolean fileExists(String filename) {
		File file = new File(extDir, filename);
		if (file.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get a list of all zip files
	 * 
	 * @return A list of filenames for all zip files
	 */
	public static List<String> getAllZipFiles() {
		File[] zipFiles = extDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String s) {
				return s.endsWith(".zip");
			}
		});
		
		ArrayList<String> zipFilenames = new ArrayList<String>();
		for (int x = 0; zipFiles != null && x <= zipFiles.length-1; x++)
			zipFilenames.add(zipFiles[x].getName());

		return zipFilenames;
	}
	
	/**
	 * Get the path to the external storage
	 * @return A String containing the path to the external storage
	 */
	public static String getExternalDirectory() {
		return extDir.getAbsolutePath();
	}

	/**
	 * Renames a file. Ensures that the target file does not already exist. Will
	 * 	always succeed if the source file to be renamed does not exist.
	 * 
	 * @param oldFilename
	 *            The old filename
	 * @param newFilename
	 *            The new filename
	 * @return true if the rename was successful
	 */
	public static boolean renameFile(String oldFilename, String newFilename) {

		// Do both files exist?
		ApplicationFile oldLog = new ApplicationFile(oldFilename);
		if (oldLog.getFileSize() == 0) {
			return true;
		}
		ApplicationFile newLog = new ApplicationFile(newFilename);
		if (newLog.getFileSize() != 0) {
			return false;
		}

		// Try and rename the old file
		File oldFile = new File(oldLog.getFilePath());
		File newFile = new File(newLog.getFilePath());
		return oldFile.renameTo(newFile);
	}

	/** The application context */
    private static Context mContext;
    private static File extDir;
	
	/**
	 * This must be called before the log file can be used
	 * 
	 * @param c
	 *            The application context
	 */
	public static void setApplicationContext(Context c) {
		mContext = c;

        extDir = mContext.getExternalFilesDir(null);
	}

	/**
	 * Add a line of text to the end of the file
	 * 
	 * @param text
	 *            Text to add to the file
	 * @return true if successful, false if not
	 */
    public boolean appendLineToFile(String text) {
		
		// Open or create the log file
		File logFile = new File(extDir, appFilename);
		try {
			if (!logFile.exists() && !logFile.createNewFile()) {
				return false;
			}
		}
		catch (IOException e) {
		    Log.e("com.mideria.mcm", "Error appending to log file: " + e.getMessage());
			return false;
		}
		
		// Append the text to the file
		try {
			OutputStreamWriter buf = new OutputStreamWriter(new FileOutputStream(logFile, true), Charset.forName("UTF-8"));
			buf.write(text);
			buf.close();
			return true;
		}
		catch (java.io.IOException e) {
            Log.e("com.mideria.mcm", "Error appending to log file: " + e.getMessage());
		}
		
		return false;
	}

	/**
	 * Delete the log file
	 * 
	 * @return true if the log deleted successfully
	 */
    public boolean deleteLogFile() {
		File logFile = new File(extDir, appFilename);
		if (logFile.exists())
			return logFile.delete();
		return false;
	}
	
	/**
	 * Get the path to the log file, creating an empty file for writing if
	 * needed
	 * 
	 * @return A string containing the log file path or empty if failed to get
	 *         or create
	 */
    public String getFilePath() {
		// Open or create the log file
		File logFile = new File(extDir, appFilename);
		try {
			if (!logFile.exists() && !logFile.createNewFile()) {
				return "";
			}
		}
		catch (IOException e) {
            Log.e("com.mideria.mcm", "Error creating log file: " + e.getMessage());
			return "";
		}

		return logFile.getAbsolutePath();
	}
	
	public long getFileSize() {
		File logFile = new File(extDir, appFilename);
		if (logFile.exists())
			return logFile.length();
		return 0;
	}
	
	public String getFilename() {
		return appFilename;
	}

	/**
	 * Read in all the text from the file and return it as a string
	 * 
	 * @return The contents of the file, or an empty string if there was an
	 *         error
	 */
    public String readFromFile() {
		// Try and open the file
		StringBuilder result = new StringBuilder();
		try {
			File logFile = new File(extDir, appFilename);
			if (logFile.exists()) {
				BufferedReader buf = new BufferedReader(new FileReader(logFile));
				char[] chars = new char[4096];
				int read;
				while ((read = buf.read(chars)) > 0)
					result.append(chars, 0, read);
				buf.close();
				return result.toString();
			}
		}
		catch (IOException e) {
            Log.e("com.mideria.mcm", "Error reading log file: " + e.getMessage());
		}
		return "";
	}

	/**
	 * Write the given text to the file
	 * 
	 * @param text
	 *            Text to add to the file
	 * @return true if successful, false if not
	 */
    public boolean writeToFile(String text) {

        // Open or create the log file
        File logFile = new File(extDir, appFilename);

        if (logFile.exists()) {
            deleteLogFile();
        }

        try {
            if (!logFile.createNewFile()) {
                return false;
            }
        } catch (IOException e) {
            Log.e("com.mideria.mcm", "Error creating log file in writeToFile: " + e.getMessage());
        }

        // Append the text to the file
        try {
            OutputStreamWriter buf = new OutputStreamWriter(new FileOutputStream(logFile, true), Charset.forName("UTF-8"));
            buf.write(text);
            buf.close();
            return true;
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
