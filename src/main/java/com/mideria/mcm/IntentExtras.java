/*
 * String keys for intent extras and a fixed set of activity and result codes that the app's
 * activities share. The keys are plain public static strings, and ActivityCode adds a lookup from
 * an ordinal back to its constant.
 */
package com.mideria.mcm;

public class IntentExtras {
	
	public static String installCertAction    = "InstallCert";
	public static String extraPkcs12          = "EXTRA_PKCS12";
	public static String extraName            = "EXTRA_NAME";

	public static String pkcs12Password = "PKCS12PASSWORD";
	public static String job         = "job";
	public static String guid        = "guid";
	public static String url         = "url";
	public static String otp         = "otp";
	public static String workflow    = "workflow";
	public static String lang        = "lang";
	public static String mode        = "mode";
	public static String carrierId   = "carrierId";


	public static String cardLayouts            = "cardLayouts";

	public static String currentIdentity        = "currentIdentity";
	/**
	 * The key string is spelled differently from the field name, so anything that puts or reads
	 * this extra must use the exact string stored here.
	 */
	public static String backwardCompatibleIdentity        = "backwardCompatiableIdentity";

	public static String position               = "position";
	public static String removeCardLayouts      = "removeCardLayouts";

	public static String useSecureKeyChain      = "useSecureKeyChain";

	public static String finishApplication      = "finishApplication";


	/**
	 * Ordinals follow declaration order, so inserting or reordering constants changes the number
	 * that fromOrdinal maps to every later constant.
	 */
	public enum ActivityCode {
		START_NORMAL,
		START_SMS_DEVICE_PROVISION,
		START_SMS_CERT_RENEWAL,
		START_SMS_COLLECT_JOB,
		START_EMAIL_CONFIGURATION,
		START_EMAIL_COLLECT_CERT,
		START_EMAIL_COLLECT_CERT_WITH_OTP,
		START_EMAIL_COLLECT_CERT_NO_OTP,
		START_EMAIL_COLLECT_UPDATES,
		START_QRCODE_COLLECT_CERT,
		START_INSTALL_CERT,
		START_MANUAL_DEVICE_PROVISION,
		START_SERVER_URL,
		CARD_LAYOUTS_CODE,
		INSTALL_KEYCHAIN_CODE,
		PROGRESS_LOCAL_ERROR,
		PROGRESS_REMOTE_ERROR,
		INITIALISATION_FAILED,
		INITIALISATION_SUCCESS,
		PROGRESS_PROVISION_DEVICE_DONE,
		PROGRESS_CAPTION_CODE,
		DIALOG_CODE,
		ERROR_DIALOG_CODE,
		LOGON_CODE,
		SECURITY_QUESTIONS_CODE,
		NEW_PIN_CODE,
		CRYPTO_PIN_CODE,
		QUESTION_CODE,
		REMOTE_PIN_UNLOCK,
		SELECT_MULTIOPTION_CODE,
		UNCONFIGURED_CODE,
		CLOSE_APP_CODE,
		RETRY_OTP_CODE,
		LOGON_FAILED_COLLECTING_CODE,
		LOGON_FAILED_REQUESTING_CODE,
		REQUEST_SUBMITTED_CODE,
		REQUEST_FAILED_CODE,
		COLLECTION_UNAVAILABLE_CODE,
		COLLECTION_COMPLETE_CODE,
		LOCAL_ERROR_CODE,
		PROGRESS_ABORT,
		PROGRESS_DONE,
		COMMS_STATUS,
		DISPLAY_POPUP,
		REMOVE_IDENTITY,
		INITIALISATION_INCOMPLETE,
		PROVISION_QRCODE,
		REQUEST_STORAGE_PERMISSIONS;

		/**
		 * The array is cached because values() builds a new array on each call.
		 */
		private static final ActivityCode[] VALUES = values();

		// Looks up a value by its ordinal
		static ActivityCode fromOrdinal(int ordinal) {
			// For example, 0 returns START_NORMAL and 1 returns START_SMS_DEVICE_PROVISION; a
			// negative ordinal or one past the last constant throws
			// ArrayIndexOutOfBoundsException.
			return VALUES[ordinal];
		}
	}
}
