package com.s1.lib.request;

import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A POST whose body is the data as a form (or as JSON, by a subclass's onSetEntity). */
public abstract class PostRequest extends BaseRequest {

    public PostRequest() {}

    @Override
    protected HttpUriRequest onCreateRequest() throws Exception {
        HttpPost post = new HttpPost(getFinalUrl());
        post.setEntity(onSetEntity(post));
        return post;
    }

    /** The body: the data form-encoded in UTF-8, null keys and values left out. */
    protected HttpEntity onSetEntity(HttpUriRequest req) throws UnsupportedEncodingException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        HashMap<String, ?> data = getData();
        if (data != null) {
            for (Map.Entry<String, ?> e : data.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    pairs.add(new BasicNameValuePair(e.getKey(), e.getValue().toString()));
                }
            }
        }
        return new UrlEncodedFormEntity(pairs, getDefaultEncoder());
    }

    public String getDefaultEncoder() {
        return "UTF-8";
    }

    /**
     * The data as a JSON object. String values are URL-encoded in enc unless doNotEncode is set
     * (FLAG_DO_NOT_ENCODE_JSON_CONTENT).
     */
    public HttpEntity generateJsonEntity(HashMap<String, ?> data, String enc, boolean doNotEncode)
            throws UnsupportedEncodingException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        if (data != null) {
            for (Map.Entry<String, ?> e : data.entrySet()) {
                Object v = e.getValue();
                body.put(e.getKey(), !doNotEncode && v instanceof String ? URLEncoder.encode((String) v, enc) : v);
            }
        }
        StringEntity entity = new StringEntity(new Gson().toJson(body), enc);
        entity.setContentType("application/json; charset=" + enc);
        return entity;
    }
}
