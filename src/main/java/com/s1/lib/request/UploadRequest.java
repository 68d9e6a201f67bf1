/*
 * Builds a multipart/form-data POST in memory. Each data entry with a non-null value becomes a
 * text part, and the file at mFileName follows with mMime as its type. setFile must be called
 * first, because the file name is used without a check. The whole body, file included, is held in
 * one byte array before sending, so memory use grows with the file's size.
 */
package com.s1.lib.request;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A multipart POST: the data as text parts and one file part (field mUploadKey, default "f"). */
public abstract class UploadRequest extends BaseRequest {
    private String mMime;
    private String mFileName;
    private String mUploadKey;

    public UploadRequest() {}

    public void setFile(String mime, String fileName, String uploadKey) {
        mMime = mime;
        mFileName = fileName;
        mUploadKey = uploadKey;
    }

    @Override
    protected HttpUriRequest onCreateRequest() throws Exception {
        // A random UUID as the boundary is unlikely to turn up inside the file's bytes.
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HashMap<String, ?> data = getData();
        if (data != null) {
            for (Map.Entry<String, ?> e : data.entrySet()) {
                if (e.getValue() == null) continue;
                // Each part is the "--" line with the boundary, a Content-Disposition line, a
                // blank line, then the value's toString() and CRLF.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        File file = new File(mFileName);
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + (mUploadKey == null ? "f" : mUploadKey) + "\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: " + mMime + "\r\n\r\n").getBytes("UTF-8"));
        // A missing file throws here, and makeRequest records the exception in the response.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        } finally {
            in.close();
        }
        // The leading CRLF ends the file part; the "--" after the boundary marks the end of the
        // body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        HttpPost post = new HttpPost(getFinalUrl());
        post.setEntity(entity);
        return post;
    }
}
