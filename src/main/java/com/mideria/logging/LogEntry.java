/*
 * Holds the texts of one history row, fixed at construction, and one mutable flag, expanded. The
 * flag starts false, so every row begins collapsed until setExpanded changes it.
 */
package com.mideria.logging;

/**
 * One row of the workflow history list. Expanded rows also show the HTTP status, diagnostic code
 * and e-mail logs link.
 */
public class LogEntry {

	private final String dateTime;
	private final String workflowName;
	private final String status;
	private final String httpStatus;
	private final String diagnosticCode;
	private final String emailLogsText;
	private boolean expanded = false;

	/**
	 * All six texts are stored as given with no null check, so each getter may return null.
	 */
	public LogEntry(String dateTime, String workflowName, String status, String httpStatus, String diagnosticCode, String emailLogsText) {
		this.dateTime = dateTime;
		this.workflowName = workflowName;
		this.status = status;
		this.httpStatus = httpStatus;
		this.diagnosticCode = diagnosticCode;
		this.emailLogsText = emailLogsText;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getStatus() {
		return status;
	}

	public String getHttpStatus() {
		return httpStatus;
	}

	public String getDiagnosticCode() {
		return diagnosticCode;
	}

	public String getEmailLogsText() {
		return emailLogsText;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
