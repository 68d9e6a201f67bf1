package com.s1.lib.request;

import com.s1.lib.internal.RequestExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request as RequestBuilder sets it up. makeRequest() runs it on the caller's thread
 * through the shared client and never throws: every failure ends up in the response.
 */
public abstract class BaseRequest {
    private static final int DEFAULT_TIMEOUT = 15000;

    private String mUrl;
    private String mMethod;
    private int mFlags;
    private HashMap<String, ?> mData;
    private HashMap<String, String> mHeaders = new HashMap<String, String>();
    private long mTimeout = DEFAULT_TIMEOUT;

    /** Builds the method-specific request for getFinalUrl(). */
    protected abstract HttpUriRequest onCreateRequest() throws Exception;

    /** Last hook before sending (subclasses add headers). */
    protected void onBeforeExecute(HttpClient client, HttpUriRequest req) {
    }

    public BaseResponse makeRequest() {
        BaseResponse response = new BaseResponse();
        try {
            HttpUriRequest req = onCreateRequest();
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                req.addHeader(header.getKey(), header.getValue());
            }
            HttpConnectionParams.setConnectionTimeout(req.getParams(), (int) mTimeout);
            HttpConnectionParams.setSoTimeout(req.getParams(), (int) mTimeout);
            HttpClient client = RequestExecutor.getHttpClient();
            onBeforeExecute(client, req);
            HttpResponse resp = client.execute(req);
            response.setStatusCode(resp.getStatusLine().getStatusCode());
            response.setBody(resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity(), "UTF-8"));
        } catch (Throwable e) {
            response.setException(e);
        }
        return response;
    }

    /** The URL sent to: an absolute URL as it is, a path under the base its flags pick. */
    public String getFinalUrl() {
        return RequestExecutor.RequestBuilder.wrapUrl(mUrl, mFlags);
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public HashMap<String, ?> getData() {
        return mData;
    }

    public void setData(HashMap<String, ?> data) {
        mData = data;
    }

    public void setHeaders(HashMap<String, String> headers) {
        mHeaders = headers;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }
}
