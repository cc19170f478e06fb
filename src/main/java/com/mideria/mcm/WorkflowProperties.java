/*
 * Mutable holder for a workflow's inputs (url, job, guid, otp, carrier ID, language), the device
 * and version details, the current workflow state and the export flag. WorkflowControlActivity
 * fills it through HostThreadWrapper before provisioning starts. Most strings start as empty
 * strings, but apiLevel starts as null until loadVersionInfo or setApiLevel runs.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mideria.tickets.TicketFlags;
import com.mideria.util.Logger;
import com.mideria.util.StringUtils;

public class WorkflowProperties {

	// URL that will be used by the application
	private String  url;

	// Language code
	private String  language;

	// One-time password
	private String  otp;

	// Job ID
	private String  jobId;

	// Job GUID
	private String  guid;

	// Device serial number
	private String  deviceSerialNumber;

	// Device type
	private String  deviceType;

	// Current version number
	private String  versionNumber;

	// Current framework API level
	private String  apiLevel;

	// Hashed translations
	private String      hashedTranslations;

	// Device identifier used instead of the Android ID
	private String  carrierId;

	// Current workflow status
	private HostMessageType currentWorkflow;

	/**
	 * WorkflowControlActivity sets this from provisionViaQRCode when provisioning and clears it
	 * for the other modes.
	 */
	private boolean provisionForExport;

	
	public WorkflowProperties() {
		url = "";
		language = "";
		otp = "";
		guid = "";
		jobId = "";
		deviceSerialNumber = "";
		deviceType = "";
		versionNumber = "";
		carrierId = "";
		hashedTranslations = "";
		// Starting at eMaxEvents means isRetryVisible returns false until a workflow is set.
		currentWorkflow = HostMessageType.eMaxEvents;
	}
	
	/*
	 * URL
	 */

	public boolean hasUrl() {
		// Whitespace-only counts as no URL.
		return !StringUtils.isBlank(url);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/*
	 * Language
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/*
	 * One-time password
	 */
	public String getOtp() {
		return otp;
	}
	
	public void setOtp(String otp) {
		this.otp = otp;
	}
	
	public void setCurrentWorkflow(HostMessageType currentWorkflow) {
		this.currentWorkflow = currentWorkflow;
	}

	/*
	 * Job ID
	 */
	public String getJobId() {
		return jobId;
	}
	
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	
	/*
	 * GUID
	 */
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/*
	 * Device Serial Number
	 */
	public String getDeviceId() {
		// The value is passed through TicketFlags.checkAndPass with the job ID rather than
		// returned directly.
		return TicketFlags.checkAndPass(this.deviceSerialNumber, jobId);
	}
	
	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;		
	}
	
	public void setCarrierId(String carrierId) {
		this.carrierId = carrierId;
	}

	public String getCarrierId() {
		return this.carrierId;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	/*
	 * Version Number
	 */
	private static native String getFrameworkVersionNumber();
	
	// The Identity Agent app reads its version from its manifest; otherwise
	// the native framework version is used.
	public void loadVersionInfo(String apiLevel, Context context) {
		String appName = context.getPackageName();

		// The package name comparison ignores case; the manifest versionName is used only for that
		// package, and a failed lookup falls back to the native framework version.
		if(appName.equalsIgnoreCase("com.mideria.mcm")) {
			PackageManager packageManager = context.getPackageManager();
			try {
				PackageInfo pi = packageManager.getPackageInfo(appName, 0);
				versionNumber = pi.versionName;
				// apiLevel is stored in every branch, so getVersionDescription always reflects the
				// latest call.
				this.apiLevel = apiLevel;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error("Failed to recover version number from Identity Agent manifest");
				versionNumber = getFrameworkVersionNumber();
				this.apiLevel = apiLevel;
			}
		}
		else {
			versionNumber = getFrameworkVersionNumber();
			this.apiLevel = apiLevel;
		}
	}
	
	public void setHashedTranslations(String hashedTranslations) {
		this.hashedTranslations = hashedTranslations;
	}
	
	public void setApiLevel(String apiLevel){
		this.apiLevel = apiLevel;
	}
	
	public String getApiLevel() {
		return apiLevel;		
	}
	
	public String getVersionDescription() {
		// For example, versionNumber "5.0" and apiLevel "30" give "Version: 5.0, API Level: 30";
		// before apiLevel is set, it prints as null.
		String appVersionNumber = "Version: " + versionNumber + ", API Level: " + apiLevel;
		return appVersionNumber;
	}
	
	
	public String getHashedTranslations() {
		return hashedTranslations;
	}

	public HostMessageType getCurrentWorkflow() {
		return currentWorkflow;
	}

	// Retry (WorkflowControlActivity mode 12) restarts provisioning, so it is offered only there.
	public boolean isRetryVisible() {
		return currentWorkflow == HostMessageType.eProvisionDevice;
	}

	public boolean isProvisionForExport() {
		return provisionForExport;
	}

	public void setProvisionForExport(boolean provisionForExport) {
		this.provisionForExport = provisionForExport;
	}

	@Override
	public String toString() {
		// The output leaves out otp, carrierId, apiLevel, the workflow state and the export flag.
		StringBuilder builder = new StringBuilder();
		
		builder.append(" url \t=");
		builder.append(url);

		builder.append("\n job \t=");
		builder.append(jobId);
		builder.append("\n guid \t=");
		builder.append(guid);

		builder.append("\nlanguage \t=");
		builder.append(language);

		builder.append("\n\n device serial number \t=");
		builder.append(deviceSerialNumber);
		builder.append("\n device type \t=");
		builder.append(deviceType);
		builder.append("\n version number \t=");
		builder.append(versionNumber);
		builder.append("\n hashed translations \t=");
		builder.append(hashedTranslations);
		
		// Every call also writes the text to the log, so calling toString has a side effect.
		Logger.log(this, builder.toString());
		
		return builder.toString();
	}
}
