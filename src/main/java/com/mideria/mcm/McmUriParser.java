/*
 * Parses a myidmcm URI into a map of intent-extra keys. The constructor checks the scheme, stores
 * the authority as the mode and dispatches to a path parser for that mode. Each parser splits the
 * path and rebuilds the embedded base URL, whose "//" the split has broken apart. Any failed check
 * throws, so a constructed parser always holds valid parameters, which putParamsInto copies into
 * an Intent.
 */
package com.mideria.mcm;

import android.content.Intent;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.mideria.util.StringUtils;

/**
 * class McmUriParser
 *
 * Parses a myidmcm URI scheme and validates the contents.
 * Valid URIs are of the form:
 *
 * myidmcm://<mode>/<mode_specific_params>
 */
public class McmUriParser {

    /**
     * Filled only by the constructor and parsers; getParams returns this map itself.
     */
    private HashMap<String, String> params;

    /**
     * A scheme other than "myidmcm" or an unknown or missing authority is rejected. The authority
     * is stored as the mode.
     */
    public McmUriParser(String value) throws MalformedURLException, URISyntaxException {
        // The URI constructor already throws URISyntaxException for text that is not a valid URI.
        URI uri = new URI(value);
        params = new HashMap<>();

        String urlScheme = uri.getScheme();
        if (!urlScheme.equals("myidmcm")) {
            throw new URISyntaxException(urlScheme, "Incorrect scheme");
        }
        String mode = uri.getAuthority();
        String modeSpecificParams = uri.getPath();
        params.put(IntentExtras.mode, mode);
        if (mode == null) {
            throw new URISyntaxException(value, "Missing authority");
        }

        switch (mode) {
            case "provisiondevice":
                parseProvisionPath(modeSpecificParams);
                break;
            case "collectjob":
                parseCollectJobPath(modeSpecificParams);
                break;
            case "updatedevice":
                parseUpdateDevicePath(modeSpecificParams);
                break;
            default:
                throw new URISyntaxException(mode, "Incorrect authority");
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void putParamsInto(Intent intent) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
    }

    private void parseProvisionPath(String path) throws MalformedURLException, URISyntaxException {
        String[] components = path.split("/");
        String otp = "";
        String baseUrl = null;

        switch (components.length) {
            case 6:
                baseUrl = components[3] + "//" + components[5];
                break;
            case 7:
                otp = parseOtp(components[3]);
                baseUrl = components[4] + "//" + components[6];
                break;
            default:
                throw new URISyntaxException(path, "Not all required components are present");
        }

        String job = components[1];
        String guid = components[2];

        if (StringUtils.isBlank(job)) {
            throw new URISyntaxException(path, "Missing or invalid job ID");
        }
        if (StringUtils.isBlank(guid)) {
            throw new URISyntaxException(path, "Missing or invalid GUID");
        }
        if (StringUtils.isBlank(baseUrl)) {
            throw new URISyntaxException(path, "Missing or invalid URL");
        }

        // Validates the URL format
        new URL(baseUrl);

        params.put(IntentExtras.job, job);
        params.put(IntentExtras.guid, guid);
        params.put(IntentExtras.otp, otp);
        params.put(IntentExtras.url, baseUrl);
    }

    /**
     * "otp=12" gives "12". Both "otp=" (one part after the split) and "otp=1=2" (three parts) are
     * rejected.
     */
    private String parseOtp(String otp) throws URISyntaxException {
        String[] otpComponents = otp.split("=");
        if (otpComponents.length != 2 || !(otpComponents[0].equals("otp"))) {
            throw new URISyntaxException(otp, "Invalid OTP");
        }
        return otpComponents[1];
    }

    private void parseUpdateDevicePath(String path) throws MalformedURLException, URISyntaxException {
        String[] components = path.split("/");
        String baseUrl = null;

        switch (components.length) {
            case 2:
                break;
            case 5:
                baseUrl = components[2] + "//" + components[4];
                // Validates the URL format
                new URL(baseUrl);
                params.put(IntentExtras.url, baseUrl);
                break;
            default:
                throw new URISyntaxException(path, "Not all required components are present");
        }

        String job = components[1];

        if (StringUtils.isBlank(job)) {
            throw new URISyntaxException(path, "Missing or invalid job");
        }

        params.put(IntentExtras.job, job);
    }

    private void parseCollectJobPath(String path) throws MalformedURLException {
        String baseUrl = path.substring(1);
        // Validates the URL format
        new URL(baseUrl);
        params.put(IntentExtras.url, baseUrl);
    }
}
