package com.mideria.mcm;

import com.mideria.i18n.TranslateHelper;

/**
 * class TranslationKeys
 *
 * Maps string resources and workflows to translation IDs and returns the translated text,
 * falling back to the string resources.
 */
@SuppressWarnings({"unused", "WeakerAccess", "MismatchedReadAndWriteOfArray"})
public class TranslationKeys {

    // Provide translation keys for the action list titles
    public static String getActionListTitle(final int aResourceActionTitle) {
        // Unmatched resources pass an empty ID, with aResourceActionTitle as the fall-back.
        String id = "";
        if (aResourceActionTitle == R.string.action_list_QRProvisionMobileIdentity) {
            id = "891086";
        } else if (aResourceActionTitle == R.string.provision_mobile_identity_option) {
            id = "891070";
        } else if (aResourceActionTitle == R.string.action_list_UnlockPin) {
            id = "891038";
        } else if (aResourceActionTitle == R.string.action_list_AssistedUnlockPin) {
            id = "891039";
        } else if (aResourceActionTitle == R.string.action_list_ChangePin) {
            id = "2000009";
        }
        return TranslateHelper.translateFromThreadWithId(HostThreadWrapper.getInstance().getHostThread(), id, aResourceActionTitle);
    }

    // Provide translation keys for the workflow titles; aResourceTitle is the fall-back resource.
    public static String getWorkflowTitle(final HostMessageType AHostMessageType, final int aResourceTitle) {
        // Unlisted workflows pass an empty ID, with aResourceTitle as the fall-back.
        String id = "";
        switch (AHostMessageType) {
            case eRequestCert:
                id = "891011";
                break;
            case eCollectCert:
                id = "891012";
                break;
            case eRemotePinUnlock:
                id = "891039";
                break;
            case eProvisionDevice:
                id = "891322";
                break;
            case eUpdateDevice:
                id = "891018";
                break;
            case eCancelCard:
                id = "891027";
                break;
            case eGetJobs:
                id = "891371";
                break;
            case ePinUnblock:
                id = "891038";
                break;
            default:
                break;
        }
        return TranslateHelper.translateFromThreadWithId(HostThreadWrapper.getInstance().getHostThread(), id, aResourceTitle);
    }

    // Provide translation keys to return the completed message. The switch is on the
    // workflow's position within HostMessageType.
    public static String getDoneMessage(HostMessageType workflow, String completedKey, HostThread.StartMode mode) {
        int defaultResource = R.string.generic_done;
        // These cases match ordinal positions, so inserting or reordering HostMessageType
        // constants changes which branch runs. Unlisted ordinals keep completedKey and use
        // generic_done.
        switch (workflow.ordinal()) {
            case 58:
                // Get jobs
                defaultResource = R.string.get_jobs_done;
                // completedKey must not be null here. "891373" is kept as it is; any other key is
                // replaced based on launch mode and started state.
                if (!(completedKey.equals("891373"))) {
                    if (mode == HostThread.StartMode.eGetJobsEmailLaunchMode) {
                        completedKey = "891372";
                    }
                    else if (HostThreadWrapper.getInstance().isStarted()) {
                        completedKey = "891374";
                    }
                    else {
                        defaultResource = R.string.cert_renewal_done_please_wait;
                        completedKey = "2000005";
                    }
                }
                break;
            case 28:
                // Provisioning
                if (!HostThreadWrapper.getInstance().isStarted()) {
                    defaultResource = R.string.provisioning_done_please_wait;
                    completedKey = "2000004";
                }
                else {
                    defaultResource = R.string.provisioning_done;
                }
                break;
            case 29:
                defaultResource = R.string.cert_renewal_done;
                break;
            default:
                break;
        }
        return TranslateHelper.translateFromThreadWithId(HostThreadWrapper.getInstance().getHostThread(), completedKey, defaultResource);
    }

    // Provide translation keys to return the message corresponding to a successful result detail/code.
    public static String getResultMessage(final HostMessageType AHostMessageType, final String AResultTitle, final String AResultDetail, final String ACode) {
        // The checks are not exclusive. Each later match replaces an earlier message, so the last
        // matching check wins (the Logon "881044" message alone is kept from the general Logon
        // one), and null is returned when none match. All three strings must be non-null.
        String message = null;

        if (AHostMessageType == HostMessageType.eUpdateDevice && AResultTitle.equals("Question")) {
           message = TranslateHelper.translateFromThread(HostThreadWrapper.getInstance().getHostThread(), "891017");
        }

        if (AResultTitle.equals("Logon")) {
            if (ACode.equals("881044")) {
                message = TranslateHelper.translateFromThread(HostThreadWrapper.getInstance().getHostThread(), ACode);
            }
        }

        // This runs after the "881044" check and leaves the message that check set.
        if ((AResultTitle.equals("Logon") || AHostMessageType == HostMessageType.ePinUnblock)
                && !(AResultTitle.equals("Logon") && ACode.equals("881044"))) {
            message = TranslateHelper.translateFromThread(HostThreadWrapper.getInstance().getHostThread(), "891339");
        }

        if (ACode.equals("9004028")) {
            message = TranslateHelper.translateFromThread(HostThreadWrapper.getInstance().getHostThread(), "891320");
        }


        if (ACode.equals("890493")) {
            message = TranslateHelper.translateFromThread(HostThreadWrapper.getInstance().getHostThread(), "891332");
        }

        return message;
    }
}
