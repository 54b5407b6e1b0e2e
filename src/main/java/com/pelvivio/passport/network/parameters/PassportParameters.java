/*
 * Keeps an ordered list of name/value pairs and renders it as a URL-encoded query string.
 */
package com.pelvivio.passport.network.parameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The parameters of one Passport request, in the order the factory added them.
 */
public class PassportParameters {

    private final List<NameValuePair> params;

    public PassportParameters(List<NameValuePair> params) {
        // A null list becomes an empty one. getParams returns this same list, so changes made
        // through it show up in getUrl.
        this.params = params == null ? new ArrayList<NameValuePair>() : params;
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    /**
     * The URL-encoded (UTF-8) query string, e.g. "client_id=abc&email=a%40b.example".
     */
    public String getUrl() {
        // An empty list gives "". URLEncoder turns a space into '+'.
        StringBuilder query = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                // A null value still writes "name=", just with nothing after the '='.
                if (pair.getValue() != null) {
                    query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
