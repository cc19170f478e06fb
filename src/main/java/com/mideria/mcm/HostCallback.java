/*
 * Declares the notifications a workflow sends back to its host. These cover coded values and flags
 * keyed by a data id, a state Bundle, message, action, record, details and list prompts, failures
 * with HTTP and diagnostic details, warnings, and completion through onDone. It defines no order
 * of calls; the implementer decides how each is handled.
 */
package com.mideria.mcm;

import android.os.Bundle;

/**
 * Callbacks through which workflow information is returned to the host.
 */
public interface HostCallback {
    void onCodeMessage(int dataId, String stringValue);
    void onCode(int dataId);
    void onFlag(int dataId, boolean booleanValue);
    void onState(Bundle state);

    void onMessage(String caption, String body);
    void onMessageDetail(String caption, String body, String detail);
    void onAction(String caption, String body, String buttonText, String buttonResourceId);
    void onRecord(String recordName, String captionResourceId, String resourceId,
                  String recordType, String formatType, int min, int max,
                  String hasPersistent);
    void onDetailsArray(String caption, String buttonCaption, String text, String buttonAction, String[] fieldNames);
    void onList(String caption, String[] entriesList);
    void onFailure(int result, String additionalInformation);
    void onErrorDetails(int result, String additionalInformation, String httpStatus, String diagnosticCode, String diagnosticArg);
    void onWarning(String warningCaption, String warningBody);
    void onDone();
}
