package com.mideria.dialog;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PinPolicyFile {

	public static final class PolicyData { 
		public String xml;
		public int minLength;
		public int maxLength;
	}

	private final Context context;

	public PinPolicyFile(Context ctx) {
		context = ctx;
	}

	// Read the length limits from the policy XML
	private native int minPinLength(String xml);
	private native int maxPinLength(String xml);
	
	public PolicyData loadPolicy() {
		PolicyData data = new PolicyData();
		try (FileInputStream fis = context.openFileInput("PinPolicy.xml")) {
			StringBuilder builder = new StringBuilder();
			byte []buffer = new byte[100];
			int bytesRead;
			do {
				bytesRead = fis.read(buffer);				
				if(bytesRead != -1) {
					builder.append(new String(buffer, 0, bytesRead, "UTF-8"));
				}
			} while (bytesRead != -1);
			data.xml = builder.toString();
			data.minLength = minPinLength(data.xml);
			data.maxLength = maxPinLength(data.xml);
		} catch (IOException ioe) {
			// no readable policy: fall back to the default limits
			data.xml = "<PinPolicy><Min>4</Min><Max>12</Max></PinPolicy>";
			data.minLength = 4;
			data.maxLength = 12;
		}		
		return data;
	}
	
	
	public boolean savePolicy(String xml) {
		if(deletePolicy()) {
			try (FileOutputStream fos = context.openFileOutput("PinPolicy.xml", Context.MODE_PRIVATE)) {
				fos.write(xml.getBytes("UTF-8"));
				return true;
			} catch (IOException e) {
				// failed to write - report failure below
			}
		}
		return false;
	}
	
	public boolean deletePolicy() {
		FileInputStream fis;
		try { 
			fis = context.openFileInput("PinPolicy.xml");
		} catch (FileNotFoundException e) {
			// if file can't be opened, it doesn't exist
			return true;
		}
		// delete only if it existed and could be opened and closed
		try {
			fis.close();
		} catch (IOException e) {
			return false;
		}
		return context.deleteFile("PinPolicy.xml");
	}
}
