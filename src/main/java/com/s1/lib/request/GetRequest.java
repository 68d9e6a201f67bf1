/*
 * Builds the GET by adding each data entry to getFinalUrl() as key=value, with both parts
 * URL-encoded in UTF-8. The pairs follow the HashMap's iteration order, so their order is not
 * fixed.
 */
package com.s1.lib.request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** A GET with the data as its query string (UTF-8, null values left out). */
public abstract class GetRequest extends BaseRequest {

    public GetRequest() {}

    @Override
    protected HttpUriRequest onCreateRequest() throws Exception {
        StringBuilder url = new StringBuilder(getFinalUrl());
        HashMap<String, ?> data = getData();
        if (data != null) {
            // A URL that already has a query gets "&" before its first pair, e.g. /a?x=1 plus
            // {y:2} gives /a?x=1&y=2.
            char sep = url.indexOf("?") < 0 ? '?' : '&';
            for (Map.Entry<String, ?> e : data.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
                sep = '&';
            }
        }
        return new HttpGet(url.toString());
    }
}
