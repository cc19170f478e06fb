package com.mideria.mcm;

/**
 * Messages queued to the native MCM engine. The ordinal is the message id the engine receives
 * (HostThread), and HostApplication maps ids back with values(), so the order must not change:
 * TranslationKeys switches on ordinals 28 (eProvisionDevice), 29 (eUpdateDevice) and 58 (eGetJobs).
 * The eUnusedNN constants only hold the positions of ids this application never sends.
 */
public enum HostMessageType {
	eReset,
	eAbort,
	eRequestCert,
	eCollectCert,
	eCancelCard,
	ePinUnblock,
	eRemotePinUnlock,
	eProvisionIdentityAgent,
	eUnused08, eUnused09, eUnused10, eUnused11, eUnused12, eUnused13, eUnused14, eUnused15,
	eUnused16, eUnused17, eUnused18, eUnused19, eUnused20, eUnused21, eUnused22, eUnused23,
	eUnused24, eUnused25, eUnused26, eUnused27,
	eProvisionDevice,
	eUpdateDevice,
	eUnused30, eUnused31, eUnused32, eUnused33, eUnused34, eUnused35, eUnused36, eUnused37,
	eUnused38, eUnused39, eUnused40, eUnused41, eUnused42, eUnused43, eUnused44, eUnused45,
	eUnused46, eUnused47, eUnused48, eUnused49, eUnused50, eUnused51, eUnused52, eUnused53,
	eUnused54, eUnused55, eUnused56, eUnused57,
	eGetJobs,
	eDone,
	eMaxEvents;

	private static final HostMessageType[] VALUES = values();

	// Looks up a value by its ordinal
	public static HostMessageType fromOrdinal(int ordinal) {
		return VALUES[ordinal];
	}
}
