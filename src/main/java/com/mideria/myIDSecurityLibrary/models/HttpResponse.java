/*
 * Holds an HTTP status, URL and body, plus headers collected through addHeader, which keys them by
 * lower-cased name and keeps each value in arrival order. A content-type header also sets the MIME
 * type, cut at the first semicolon. Status checks count 2xx and 304 as OK and other 3xx codes as
 * redirects, whose target comes from the first location header.
 */
package com.mideria.myIDSecurityLibrary.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpResponse {
    private String _url = null;
    private int _status = 0;
    private byte[] _body = null;
    private String _mimeType = "";
    private HashMap<String, ArrayList<String>> _headers = new HashMap<String, ArrayList<String>>();

    public HttpResponse(int status, String url, byte[] body) {
        this._status = status;
        this._url = url;
        this._body = body;
    }

    /**
     * For "text/html; charset=utf-8" this keeps "text/html"; a value with no semicolon is kept
     * whole.
     */
    private void SetMimeTypeWithoutCharset(String value) {
        int charsetPos = value.indexOf(';');
        this._mimeType = charsetPos != -1 ? value.substring(0, charsetPos) : value;


    }

    public boolean IsOK() {
        return (this._status >= 200 && this._status < 300) || this._status == 304;
    }

    public boolean IsRedirect() {
        // 304 Not Modified is not treated as a redirect
        return (this._status >= 300 && this._status < 400 && this._status != 304);
    }

    public void addHeader(String name, String value) {
        // Lower-casing makes "Location" and "LOCATION" share one list, which getRedirectLocation
        // relies on when it looks up "location".
        String headerName = name.toLowerCase();

        if (this._headers.get(headerName) == null) {
            this._headers.put(headerName, new ArrayList<String>());
        }

        this._headers.get(headerName).add(value);

        // Extract useful things from the headers
        if (headerName.equalsIgnoreCase("content-type")) {
            // Each content-type header overwrites the MIME type, so the last one added wins.
            SetMimeTypeWithoutCharset(value);
        }
    }

    public byte[] getBody() {
        return this._body;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return this._headers;
    }

    public String getMimeType() {
        return this._mimeType;
    }


    public String getRedirectLocation() {
        final List<String> values = this._headers.get("location");

        // Gives an empty string, not null, when no location header was added.
        if (values == null || values.size() == 0) {
            return "";
        }

        return values.get(0);
    }

    public int getStatus() {
        return this._status;
    }

    public String getUrl() {
        return this._url;
    }

    public void setBody(byte[] body) {
        this._body = body;
    }
}
