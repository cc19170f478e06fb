package com.mideria.tickets;

import com.mideria.util.StringUtils;

/**
 * Mutable static switches read elsewhere in the app, for example the storage choice and the menu
 * visibility in TicketActivity.
 */
public class TicketFlags {
	// store the card images onto external storage
	public static boolean useExternalStorage = false;
	public static boolean testMode = false;

	public static boolean enableCardImage = true;
	public static boolean enableTicketWorkflow = false;

	public static boolean showDebugLog = true;
	
    public static boolean enableSupportMenu = false;

    /**
     * Both menu flags are read in TicketActivity.onCreateOptionsMenu; false hides the matching
     * item.
     */
    public static boolean guardMenuEnabled = false;
    public static boolean aboutMenuEnabled = true;
    public static boolean enableOfflineTickets = false;
    public static boolean enableSmsCollect = false;

    public static boolean enableOtpRetry = true;
	public static boolean enableAdminOptions = false;

	/**
	 * Returns oldMessage as passed; the result does not depend on smsSMPPMessage.
	 */
	public static String checkAndPass(String oldMessage, String smsSMPPMessage) {
		StringUtils.isBlank(smsSMPPMessage);
		return oldMessage;
	}
	
}
