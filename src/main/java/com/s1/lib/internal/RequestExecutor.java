/*
 * Sends HTTP requests for the library on a shared pool of ten worker threads and hands results
 * back on the Android main thread. Callers can build a BaseRequest through RequestBuilder, which
 * picks a GET, POST or multipart upload subclass and copies the URL, flags, data, headers and
 * timeout into it. Callers can also use httpRequest or the two upload methods, which run the work
 * on the pool and post the callback through mainHandler. The request subclasses read flag bits in
 * onBeforeExecute and, from them, attach a User-Agent header and OAuth Authorization headers
 * signed with SkynetCache credentials. The file and video uploads do not use the shared
 * HttpClient; they write a multipart body by hand over HttpURLConnection.
 */
package com.s1.lib.internal;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.s1.lib.config.SkynetConfig;
import com.s1.lib.request.BaseRequest;
import com.s1.lib.request.BaseResponse;
import com.s1.lib.request.GetRequest;
import com.s1.lib.request.OAuthUtils;
import com.s1.lib.request.PostRequest;
import com.s1.lib.request.RetryInterface;
import com.s1.lib.request.UploadRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RequestExecutor
{
    /**
     * Read timeout in milliseconds, here 15 seconds, used only by requestHttpPostFile. The video
     * upload sets its own ten-minute values, and builder requests get theirs through
     * RequestBuilder.setTimeout.
     */
    private static final int HTTP_TIMEOUT = 15000;

    static final String TAG = "RequestExecutor";

    /**
     * Flags are OR-ed into one int and tested with a mask, so each constant must keep a distinct
     * bit; for example FLAG_NEED_OAUTH | FLAG_SECURE is 0x11. The two OAuth flags choose which
     * token signs the Authorization header, and wrapUrl also reads FLAG_SECURE and
     * FLAG_NEED_SOCIAL_OAUTH to pick a base URL.
     */
    public static final int FLAG_NEED_OAUTH = 0x1;
    public static final int FLAG_NEED_SOCIAL_OAUTH = 0x2;
    public static final int FLAG_SECURE = 0x10;

    /**
     * FLAG_CONTENT_TYPE_JSON makes PostRequestImpl send its data as a JSON entity, and
     * FLAG_DO_NOT_ENCODE_JSON_CONTENT becomes the boolean argument to generateJsonEntity.
     * FLAG_NEED_USER_AGENT adds the User-Agent header in every request subclass here.
     */
    public static final int FLAG_CONTENT_TYPE_JSON = 0x1000;
    public static final int FLAG_NEED_USER_AGENT = 0x100;
    public static final int FLAG_NO_UDID = 0x1000000;
    public static final int FLAG_DO_NOT_ENCODE_JSON_CONTENT = 0x10000;
    
    /**
     * FLAG_PAYMENT and FLAG_SNS win over every other flag when wrapUrl chooses the server prefix.
     */
    public static final int FLAG_PAYMENT = 0x100000;
    public static final int FLAG_SNS = 0x10000000;

    /**
     * Equals 0x101: the request gets a User-Agent header and is signed with the regular access
     * token when that token is ready.
     */
    public static final int DEFAULT_GET_FLAG = FLAG_NEED_USER_AGENT | FLAG_NEED_OAUTH;

    /**
     * Built once in the static block and shared by every caller; its thread-safe connection
     * manager lets several pool threads use it at the same time.
     */
    static HttpClient sClient;
    /**
     * Core and maximum sizes are both ten, over an unbounded queue, so extra tasks wait in the
     * queue instead of starting new threads. The 30-second keep-alive applies only to threads
     * beyond the core size, and there are none here.
     */
    static ThreadPoolExecutor sThreadPoolExecutor;

    /**
     * requestHttpPostFile sets this to null and then buffers its response in a local of the same
     * name; postVideoResponse is handled the same way by requestHttpPostVideoFile.
     */
    static StringBuilder postFileResponse;

    static StringBuilder postVideoResponse;

    /**
     * Bound to the main looper, so every Runnable posted here, including every RequestCallback
     * call in this class, runs on the UI thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        HttpParams params = new BasicHttpParams();

        // At most 20 pooled connections per host route, and 100 in total across all routes.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        ConnManagerParams.setMaxTotalConnections(params, 100);

        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // Expect: 100-continue is turned off, so POST bodies are sent at once instead of waiting
        // for an interim reply.
        HttpProtocolParams.setUseExpectContinue(params, false);

        sClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, sr), params);

        sThreadPoolExecutor = new ThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // With an unbounded queue, ThreadPoolExecutor rejects tasks only after
                    // shutdown. A rejected task is just logged and dropped, so its callback never
                    // fires.
                    Log.w(TAG, "reject runnable " + r);
                }
            });
        
        postFileResponse = null;
        
        postVideoResponse=null;
    }

    public static HttpClient getHttpClient() {
        return sClient;
    }

    public static ThreadPoolExecutor getThreadPoolExecutor() {
        return sThreadPoolExecutor;
    }

    /**
     * Collects the settings for one request and turns them into a BaseRequest in build(). The
     * method defaults to GET, the flags default to 0 and the header map starts empty.
     */
    public static class RequestBuilder {
        private String mMethod = "GET";
        int mFlags;
        String mUrl;
        HashMap<String, ?> mParams;
        RetryInterface mRetryInterface;
        HashMap<String, String> mHeaders = new HashMap<String, String>();
        String mContentType;
        String mFileName;
        long mTimeout;
        boolean mTimeoutSet = false;
        String mUploadKey;

        /**
         * 默认在请求的url上增加产品前缀地址路径
         */
        public static String wrapUrl(String path, int flags) {
            // Absolute http or https paths are returned unchanged. Any other path gets a
            // SkynetConfig prefix, chosen by the first matching flag in this order: FLAG_PAYMENT,
            // FLAG_SNS, FLAG_SECURE, FLAG_NEED_SOCIAL_OAUTH, then the feed URL. Example: flags
            // 0x100011 with path "/v1/x" give SKYNET_PAYMENT_URL followed by "/v1/x". A null
            // prefix leaves the bare path.
            StringBuilder url = new StringBuilder();
            if (path.startsWith("https://") || path.startsWith("http://")) {
                url.append(path);
            } else {
            	String serverUrl = null;
            	if ((flags & FLAG_PAYMENT) != 0) {
                    serverUrl = SkynetConfig.SKYNET_PAYMENT_URL;
                    if (serverUrl != null) {
                        url.append(serverUrl);
                    }
                } else if ((flags & FLAG_SNS) != 0) {
                    serverUrl = SkynetConfig.SKYNET_SNS_URL;
                    if (serverUrl != null) {
                        url.append(serverUrl);
                    }
                } else {
                    if ((flags & FLAG_SECURE) != 0) {
                        serverUrl = SkynetConfig.SKYNET_SECURE_URL;
                        if (serverUrl != null) {
                            url.append(serverUrl);
                        }
                    } else if ((flags & FLAG_NEED_SOCIAL_OAUTH) != 0) {
                        serverUrl = SkynetConfig.SKYNET_ONLINE_FEED_URL;
                        if (serverUrl != null) {
                            url.append(serverUrl);
                        }
                    } else {
                        serverUrl = SkynetConfig.SKYNET_FEED_URL;
                        if (serverUrl != null) {
                            url.append(serverUrl);
                        }
                    }
                } 
            	url.append(path);
            }
            return url.toString();
        }

        /**
         * Marks the timeout as set. build() forwards it only when this was called, and otherwise
         * leaves the request's own default in place.
         */
        public RequestBuilder setTimeout(long timeout) {
            mTimeout = timeout;
            mTimeoutSet = true;
            return this;
        }

        public RequestBuilder setUrl(String url) {
            // Stored exactly as given. build() does not pass it through wrapUrl, so a caller who
            // wants a server prefix passes the result of wrapUrl here.
            mUrl = url;
            return this;
        }

        /**
         * 比如FLAG_NEED_OAUTH
         * 
         * @param flags
         */
        public void setFlags(int flags) {
            // Replaces any earlier flags instead of OR-ing into them.
            mFlags = flags;
        }

        /**
         * A POST is built as an UploadRequestImpl only when the MIME type is non-null and the file
         * name is non-empty; otherwise it becomes a plain PostRequestImpl.
         */
        public void setUpload(String mime, String fileName) {
            mContentType = mime;
            mFileName = fileName;
        }

        public void setUploadKey(String uploadKey) {
            mUploadKey = uploadKey;
        }

        /**
         * Headers are kept in a HashMap, so each key holds one value and a repeated key overwrites
         * the earlier one.
         */
        public void setHeader(String key, String value) {
            mHeaders.put(key, value);
        }

        public RequestBuilder setMethod(String method) {
            this.mMethod = method;
            return this;
        }

        public RequestBuilder setParams(HashMap<String, ?> data) {
            this.mParams = data;
            return this;
        }

        public RequestBuilder setRetryInterface(RetryInterface i) {
            this.mRetryInterface = i;
            return this;
        }

        /**
         * The method name is matched ignoring case. POST chooses an upload or plain post by
         * mContentType and mFileName, and GET gives GetRequestImpl. Any other method throws
         * IllegalArgumentException before any field is copied. Each anonymous subclass asks
         * SkynetCache whether the access token is ready.
         */
        public BaseRequest build() {
            final BaseRequest request;
            if (mMethod.equalsIgnoreCase("POST")) {
                if (mContentType == null || TextUtils.isEmpty(mFileName))
                    request = new PostRequestImpl() {
                        @Override
                        protected boolean isAccessTokenReady() {
                            return SkynetCache.get().isAccessTokenReady();
                        }

                        @Override
                        protected String getUserAgent() {
                            // Read on every call, so a later change to SkynetConfig.USER_AGENT
                            // also affects requests built earlier. An empty or null value falls
                            // back to the library default agent.
                            final String userAgent = TextUtils
                                    .isEmpty(SkynetConfig.USER_AGENT) ? APIClient.DEFAULT_USER_AGENT_SKYNET_LIB
                                    : SkynetConfig.USER_AGENT;
                            return userAgent;
                        }
                    };
                else
                    request = new UploadRequestImpl() {
                        @Override
                        protected boolean isAccessTokenReady() {
                            return SkynetCache.get().isAccessTokenReady();
                        }

                        @Override
                        protected String getUserAgent() {
                            final String userAgent = TextUtils
                                    .isEmpty(SkynetConfig.USER_AGENT) ? APIClient.DEFAULT_USER_AGENT_SKYNET_LIB
                                    : SkynetConfig.USER_AGENT;
                            return userAgent;
                        }
                    };
            } else if (mMethod.equalsIgnoreCase("GET")) {
                request = new GetRequestImpl() {
                    @Override
                    protected boolean isAccessTokenReady() {
                        return SkynetCache.get().isAccessTokenReady();
                    }

                    @Override
                    protected String getUserAgent() {
                        final String userAgent = TextUtils
                                .isEmpty(SkynetConfig.USER_AGENT) ? APIClient.DEFAULT_USER_AGENT_SKYNET_LIB
                                : SkynetConfig.USER_AGENT;
                        return userAgent;
                    }
                };
            } else {
                throw new IllegalArgumentException("Method '" + mMethod + "' is not supported.");
            }
            // The method string is passed on in its original spelling, so "post" stays lowercase
            // even though it matched "POST".
            request.setMethod(mMethod);
            request.setUrl(mUrl);
            request.setFlags(mFlags);
            request.setData(mParams);
            request.setHeaders(mHeaders);
            if (mTimeoutSet) request.setTimeout(mTimeout);
            // Only upload requests receive the file settings; mUploadKey stays null if
            // setUploadKey was never called.
            if (request instanceof UploadRequest) ((UploadRequest) request).setFile(mContentType, mFileName, mUploadKey);

            return request;
        }
    }

    /**
     * Runs one request on the pool with flags left at 0, so onBeforeExecute adds no OAuth or
     * User-Agent header, and the URL is used exactly as given. The response goes through
     * ResponseWrapper.asObject with glass. A ServerError result goes to onFail and anything else
     * to onSuccess, both on the main thread. Nothing is delivered when cb is null.
     */
    public static void httpRequest(final String method, final String url,
            final HashMap<String, ?> params, final Type glass, final RequestCallback cb) {
        sThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder builder = new RequestExecutor.RequestBuilder();
                builder.setMethod(method);
                // The log branch compares case-sensitively, so a method spelled "get" is logged as
                // a post even though build() still treats it as GET. For the post log, the map
                // text is reshaped only for display: {a=1, b=2} becomes ?a=1&b=2. params must be
                // non-null on this branch, because toString is called on it.
                if ("GET".equals(method)) {
                    Log.i("Http_request", "-----Http_request get:" + url);
                } else {
                    Log.i(
                            "Http_request",
                            "-----Http_request post:"
                                    + url
                                    + params.toString().replaceAll("\\{", "?").replaceAll("\\,", "&")
                                            .replaceAll("\\}", "").replaceAll(" ", ""));
                }
                builder.setUrl(url);
                builder.setParams(params);

                final BaseRequest request = builder.build();
                // makeRequest blocks this pool thread until the response arrives; only the
                // callback dispatch below moves to the main thread.
                final BaseResponse response = request.makeRequest();
                final ResponseWrapper wrapper = new ResponseWrapper(response);
                // The conversion runs on the worker thread, so the main thread receives a finished
                // object.
                final Object object = wrapper.asObject(glass);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((object instanceof ServerError) && cb != null) {
                            final ServerError ret = (ServerError) object;
                            cb.onFail(ret);
                        } else if (cb != null) {
                            Log.i("Http_request", "-----Http_response:" + object.toString());
                            cb.onSuccess(object);
                        }
                    }
                });
            }
        });
    }

    /**
     * upload File
     */
    public static void makeUploadFileRequest(final String file, final String url,
            final HashMap<String, ?> params, final RequestCallback cb) {
        // Any exception in the upload is printed and reported to cb through onFail on the main
        // thread.
        sThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // requestHttpPostFile takes the path to upload from the "f" entry in params.
                try {
                    requestHttpPostFile(url, params, cb);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cb != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFail(new ServerError());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds a multipart/form-data body by hand with a fresh boundary: a text part for each params
     * entry except "f", then the file named by "f" as an octet-stream part, then the closing
     * boundary. Every params value is cast to String, so a value of another type throws
     * ClassCastException, which makeUploadFileRequest reports through onFail. After sending, it
     * reads the status and body and posts cb to the main thread.
     */
    private static void requestHttpPostFile(String actionUrl, HashMap<String, ?> params,
            final RequestCallback cb) throws Exception {
        // A random UUID makes it unlikely that the boundary text appears inside a value or the
        // uploaded file.
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--", LINEND = "\r\n";

        String MULTIPART_FROM_DATA = "multipart/form-data";
        String CHARSET = "UTF-8";
        // The response buffer is local to each upload and is read later by the callback posted
        // to the main thread.
        postFileResponse = null;
        final StringBuilder postFileResponse = new StringBuilder();
        URL uri = new URL(actionUrl);
        HttpURLConnection mHttpURLConnection = (HttpURLConnection) uri.openConnection();
        try {
        mHttpURLConnection.setReadTimeout(HTTP_TIMEOUT);
        mHttpURLConnection.setDoInput(true);
        mHttpURLConnection.setDoOutput(true);
        mHttpURLConnection.setUseCaches(false);
        mHttpURLConnection.setRequestMethod("POST");
        mHttpURLConnection.setRequestProperty("connection", "keep-alive");
        mHttpURLConnection.setRequestProperty("Charsert", "UTF-8");
        mHttpURLConnection.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary="
                + BOUNDARY);

        // 首先组拼文本类型的参数
        StringBuilder sb = new StringBuilder();
        String strFilePath = "";
        // The "f" entry is held back as the file path and written last. All other entries become
        // text parts in HashMap iteration order, so the order of the parts is not fixed. Each part
        // is two dashes and the boundary, CRLF, three header lines, a blank line, the value and
        // CRLF.
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if ("f".equals(entry.getKey())) {
                strFilePath = (String) entry.getValue();
                continue;
            }
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
            sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
            sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
            sb.append(LINEND);
            sb.append((String) entry.getValue());
            sb.append(LINEND);
        }
        // Getting the output stream connects, so the request method and every request property
        // must already be set at this point.
        DataOutputStream outStream = new DataOutputStream(mHttpURLConnection.getOutputStream());
        outStream.write(sb.toString().getBytes());

        // 读取文件
        File postFile = new File(strFilePath.trim());
        // Without an "f" entry the path stays empty, and opening it below throws
        // FileNotFoundException after the text parts have already been written; the caller turns
        // that into onFail.
        String fileName = getFileName(strFilePath);
        Log.e("requestHttpPostFile", "fileName = " + fileName);
        // Returning here skips cb entirely; the finally block still disconnects.
        if (fileName == null)
            return;
        StringBuilder sb1 = new StringBuilder();
        sb1.append(PREFIX);
        sb1.append(BOUNDARY);
        sb1.append(LINEND);
        // The file part always uses the field name "f", and the filename is the last path segment
        // from getFileName, for example "photo.jpg" for "/sdcard/DCIM/photo.jpg".
        sb1.append("Content-Disposition: form-data; name=\"f\"; filename=\"" + fileName
                + "\"" + LINEND);
        sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
        sb1.append(LINEND);
        outStream.write(sb1.toString().getBytes());
        InputStream is = new FileInputStream(postFile);
        try {
            // temp counts read calls of at most 1024 bytes each, so a 3000-byte file read in full
            // chunks is logged as 3.
            byte[] buffer = new byte[1024];
            int len = 0;
            int temp = 0;
            while ((len = is.read(buffer)) != -1) {
                temp++;
                outStream.write(buffer, 0, len);
            }
            Log.e("requestHttpPostFile", "===>> File Size " + temp + "KB");
        } finally {
            is.close();
        }
        // This CRLF ends the file part. The closing delimiter that follows has two dashes on both
        // sides of the boundary, such as --B-- for boundary B.
        outStream.write(LINEND.getBytes());

        // 请求结束标志
        byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
        outStream.write(end_data);
        outStream.flush();

        // 得到响应码
        int responseCode;
        // If reading the status throws IOException, the trace is printed and the status is read
        // once more. An exception from that second read leaves this method and reaches the
        // caller's catch, which reports onFail.
        try {
            responseCode = mHttpURLConnection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            responseCode = mHttpURLConnection.getResponseCode();
            Log.e(TAG, "_ret:" + responseCode);
        }
        final int ret = responseCode;

        // The body is read only on 200 and decoded as UTF-8 one char at a time.
        // Any other status ends in onFail with a fresh ServerError.
        if (ret == 200) {
            // The characters go into the local buffer, which the posted Runnable reads after this
            // method has returned.
            InputStream in = mHttpURLConnection.getInputStream();
            InputStreamReader reader = new InputStreamReader(in, CHARSET);
            int ch;
            while ((ch = reader.read()) != -1) {
                postFileResponse.append((char) ch);
            }
            in.close();
        }
        if (ret != 200) {
            Log.e("requestHttpPostFile", "post file error ret: " + ret);
        }
        // The stream is closed and the connection disconnected before cb is posted. The finally
        // block disconnects again on every path, including when an exception is thrown.
        outStream.close();
        mHttpURLConnection.disconnect();
        if (cb != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only status 200 counts as success; for example 201, or any redirect status
                    // that is returned, goes to onFail with a new ServerError.
                    if (ret != 200) {
                        cb.onFail(new ServerError());
                    } else {
                        cb.onSuccess(postFileResponse.toString());
                        Log.i("requestHttpPostFile",
                                "-----response:" + postFileResponse.toString());
                    }
                }
            });
        }
        } finally {
            mHttpURLConnection.disconnect();
        }
    }
    
    /**
     * upload VideoFile
     */
    public static void makeUploadVideoFileRequest(final String file, final String url,
            final HashMap<String, ?> params, final RequestCallback cb) {
        // As with the file upload, an exception here is printed and reported to cb through onFail.
        sThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The path again comes from the "f" entry in params, and the multipart layout is
                // the same as in requestHttpPostFile.
                try {
                    requestHttpPostVideoFile(url, params, cb);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cb != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFail(new ServerError());
                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Performs the same hand-built multipart upload as requestHttpPostFile; only the timeouts
     * differ. Connect and read each wait up to 600000 ms, which is ten minutes, while the file
     * upload sets a 15-second read timeout and no connect timeout. On success, cb.onSuccess
     * receives the body text without it being logged.
     */
    private static void requestHttpPostVideoFile(String actionUrl, HashMap<String, ?> params,
            final RequestCallback cb) throws Exception {
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--", LINEND = "\r\n";

        String MULTIPART_FROM_DATA = "multipart/form-data";
        String CHARSET = "UTF-8";
        // As with the file upload, the response buffer is local to each call.
        postVideoResponse = null;
        final StringBuilder postVideoResponse = new StringBuilder();
        URL uri = new URL(actionUrl);
        HttpURLConnection mHttpURLConnection = (HttpURLConnection) uri.openConnection();
        try {
        mHttpURLConnection.setReadTimeout(600000);// 超时时间，单位毫秒。
        mHttpURLConnection.setConnectTimeout(600000);
        mHttpURLConnection.setDoInput(true);
        mHttpURLConnection.setDoOutput(true);
        mHttpURLConnection.setUseCaches(false);
        mHttpURLConnection.setRequestMethod("POST");
        mHttpURLConnection.setRequestProperty("connection", "keep-alive");
        mHttpURLConnection.setRequestProperty("Charsert", "UTF-8");
        mHttpURLConnection.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary="
                + BOUNDARY);

        // 首先组拼文本类型的参数
        StringBuilder sb = new StringBuilder();
        String strFilePath = "";
        // As in the file upload, "f" is held back as the file path and every other value must be a
        // String.
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if ("f".equals(entry.getKey())) {
                strFilePath = (String) entry.getValue();
                continue;
            }
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
            sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
            sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
            sb.append(LINEND);
            sb.append((String) entry.getValue());
            sb.append(LINEND);
        }
        // The request properties must be complete here, because opening the output stream
        // connects.
        DataOutputStream outStream = new DataOutputStream(mHttpURLConnection.getOutputStream());
        outStream.write(sb.toString().getBytes());

        // 读取文件
        File postFile = new File(strFilePath.trim());
        // Both '/' and '\' separators are handled by getFileName. An empty path from a missing "f"
        // entry makes the FileInputStream below throw, and the caller reports that as onFail.
        String fileName = getFileName(strFilePath);
        Log.e("requestHttpPostVideoFile", "fileName = " + fileName);
        if (fileName == null)
            return;
        StringBuilder sb1 = new StringBuilder();
        sb1.append(PREFIX);
        sb1.append(BOUNDARY);
        sb1.append(LINEND);
        sb1.append("Content-Disposition: form-data; name=\"f\"; filename=\"" + fileName
                + "\"" + LINEND);
        sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
        sb1.append(LINEND);
        outStream.write(sb1.toString().getBytes());
        InputStream is = new FileInputStream(postFile);
        try {
            // temp counts read calls of at most 1024 bytes each, for the log line only.
            byte[] buffer = new byte[1024];
            int len = 0;
            int temp = 0;
            while ((len = is.read(buffer)) != -1) {
                temp++;
                outStream.write(buffer, 0, len);
            }
            Log.e("requestHttpPostVideoFile", "===>> File Size " + temp + "KB");
        } finally {
            is.close();
        }
        outStream.write(LINEND.getBytes());

        // 请求结束标志
        byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
        outStream.write(end_data);
        outStream.flush();

        // 得到响应码
        int responseCode;
        // The status read is retried once in the same way as in requestHttpPostFile.
        try {
            responseCode = mHttpURLConnection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            responseCode = mHttpURLConnection.getResponseCode();
            Log.e(TAG, "_ret:" + responseCode);
        }
        final int ret = responseCode;

        // The body is read only on status 200; any other status is logged below and later reported
        // through onFail.
        if (ret == 200) {
            InputStream in = mHttpURLConnection.getInputStream();
            InputStreamReader reader = new InputStreamReader(in, CHARSET);
            int ch;
            while ((ch = reader.read()) != -1) {
                postVideoResponse.append((char) ch);
            }
            in.close();
        }
        if (ret != 200) {
            Log.e("requestHttpPostVideoFile", "post file error ret: " + ret);
        }
        // Closed before cb is posted; the finally block disconnects again on every exit path.
        outStream.close();
        mHttpURLConnection.disconnect();
        if (cb != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (ret != 200) {
                        cb.onFail(new ServerError());
                    } else {
                        cb.onSuccess(postVideoResponse.toString());
                    }
                }
            });
        }
        } finally {
            mHttpURLConnection.disconnect();
        }
    }
    
   
    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/', or the
     * input unchanged when neither occurs. Examples: "/a/b/c.mp4" gives "c.mp4", "C:\d\e.jpg"
     * gives "e.jpg", "a\b/c" gives "c", and "dir/" gives an empty string. A null argument throws
     * NullPointerException.
     */
    public static String getFileName(String pathandname) {
        int start = pathandname.lastIndexOf("/");
        int end = pathandname.length();
        if (start != -1) {
            pathandname = pathandname.substring(start + 1, end);

        } else if (start == -1) {
            start = pathandname.lastIndexOf("\\");
            if (start != -1) {
                pathandname = pathandname.substring(start + 1, end);
            }
        }
        return pathandname;
    }

    /**
     * POST request that can send its data as JSON and adds OAuth and User-Agent headers according
     * to its flags. The anonymous subclasses in build() supply token readiness and the user agent.
     */
    abstract static class PostRequestImpl extends PostRequest {

        public PostRequestImpl() {}

        @Override
        protected HttpEntity onSetEntity(HttpUriRequest req) throws UnsupportedEncodingException {
            // With FLAG_CONTENT_TYPE_JSON set, the data map goes through generateJsonEntity with
            // the default encoder, and FLAG_DO_NOT_ENCODE_JSON_CONTENT sets the boolean argument.
            // For example, flags 0x11000 pass true, flags 0x1000 pass false, and flags without
            // 0x1000 use PostRequest's own entity.
            if ((getFlags() & FLAG_CONTENT_TYPE_JSON) != 0) {
                HashMap<String, ?> data = getData();
                String encoder = getDefaultEncoder();
                return generateJsonEntity(data, encoder, (getFlags() & FLAG_DO_NOT_ENCODE_JSON_CONTENT) != 0);
            } else {
                return super.onSetEntity(req);
            }
        }

        @Override
        protected void onBeforeExecute(HttpClient client, HttpUriRequest req) {
            // The superclass hook runs first, then the headers are appended. addHeader does not
            // replace, so with both OAuth flags set and both tokens ready, two Authorization
            // headers are sent, the regular one first and then the social one.
            super.onBeforeExecute(client, req);

            final int flags = getFlags();
            if ((flags & FLAG_NEED_OAUTH) != 0 && isAccessTokenReady()) {
                addOAuthHeader(req, false);
            }
            
            if ((flags & FLAG_NEED_SOCIAL_OAUTH) != 0 && SkynetCache.get().isSocialTokenReady()) {
                addOAuthHeader(req, true);
            }
            if ((flags & FLAG_NEED_USER_AGENT) != 0) {
                req.addHeader("User-Agent", getUserAgent());
            }
        }

        /**
         * Signs twice with HMAC-SHA1, using the consumer secret and the chosen token secret. sig
         * covers only the six oauth_ parameters, while sig_v2 covers those plus every request data
         * entry. Both signatures go into one Authorization header. If signing throws, the trace is
         * printed and no Authorization header is added, so the request goes out unsigned.
         */
        private void addOAuthHeader(HttpUriRequest request, boolean isSocialOAuth) {
            String consumerKey = SkynetCache.get().getConsumerKey();
            String consumerSecret = SkynetCache.get().getConsumerSecret();
            String token = isSocialOAuth? SkynetCache.get().getSocialAccessToken() : SkynetCache.get().getAccessToken();
            String tokenSecret = isSocialOAuth? SkynetCache.get().getSocialTokenSecret() : SkynetCache.get().getTokenSecret();
            String sigMethod = "HMAC-SHA1";
            String timeStamp = OAuthUtils.generateTimestamp();
            String nonce = OAuthUtils.generateNonce();
            String version = "1.0";
            
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_token", token);
            params.put("oauth_signature_method", sigMethod);
            params.put("oauth_timestamp", timeStamp);
            params.put("oauth_nonce", nonce);
            params.put("oauth_version", version);
            
            //签名V2
            HashMap<String, String> signV2Params = getV2SignParams(nonce);
            
            try {
                // Overwrites the timestamp taken inside getV2SignParams, so both signatures and
                // the header share one timestamp.
                signV2Params.put("oauth_timestamp", timeStamp);
                String sig = OAuthUtils.sign(getMethod(), getFinalUrl(), params, consumerSecret, tokenSecret);
                String sig_v2 = OAuthUtils.sign(getMethod(), getFinalUrl(), signV2Params, consumerSecret, tokenSecret);
                // Alternating keys and values, eight pairs in all, including both signatures.
                String[] kvs = new String[] {
                        "oauth_consumer_key", consumerKey,
                        "oauth_token", token,
                        "oauth_signature_method", sigMethod,
                        "oauth_signature", sig,
                        "oauth_timestamp", timeStamp,
                        "oauth_nonce", nonce,
                        "oauth_version", version,
                        "oauth_signature_v2", sig_v2
                };
                String header = OAuthUtils.prepareOAuthHeader(kvs);
                request.addHeader("Authorization", header);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Starts from the six oauth_ parameters, using the given nonce and always the regular
         * access token, then adds each data entry as its toString text. A null value becomes an
         * empty string and a null key is skipped. Data entries are added last, so a data key such
         * as oauth_nonce replaces the oauth value. With no data, the six oauth parameters are
         * returned alone.
         */
        private HashMap<String, String> getV2SignParams(String nonce) {
            String consumerKey = SkynetCache.get().getConsumerKey();
            String token = SkynetCache.get().getAccessToken();
            String sigMethod = "HMAC-SHA1";
            String timeStamp = OAuthUtils.generateTimestamp();
            String version = "1.0";
            
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_token", token);
            params.put("oauth_signature_method", sigMethod);
            params.put("oauth_timestamp", timeStamp);
            params.put("oauth_nonce", nonce);
            params.put("oauth_version", version);
            
            HashMap<String, ?> params2 = getData();
            if(params2 != null){
            	Set<String> keySet = params2.keySet();
                for (String key : keySet) {
                    if (key != null) {
                        params.put(key, params2.get(key) == null ? "" : params2.get(key).toString());
                    }
                }
                return params;
            }else
            	return params;
        }

        /**
         * Implemented in RequestBuilder.build(), which falls back to the library default agent
         * when SkynetConfig.USER_AGENT is empty.
         */
        protected abstract String getUserAgent();

        /**
         * Controls only the regular-token header; the social token is checked directly through
         * SkynetCache.isSocialTokenReady.
         */
        protected abstract boolean isAccessTokenReady();
    }

    /**
     * GET counterpart of PostRequestImpl, with no entity hook; it adds the same flag-driven OAuth
     * and User-Agent headers.
     */
    abstract static class GetRequestImpl extends GetRequest {

        public GetRequestImpl() {}

        @Override
        protected void onBeforeExecute(HttpClient client, HttpUriRequest req) {
            super.onBeforeExecute(client, req);

            final int flags = getFlags();
            if ((flags & FLAG_NEED_OAUTH) != 0 && isAccessTokenReady()) {
                addOAuthHeader(req, false);
            }
            
            if ((flags & FLAG_NEED_SOCIAL_OAUTH) != 0 && SkynetCache.get().isSocialTokenReady()) {
                addOAuthHeader(req, true);
            }
            if ((flags & FLAG_NEED_USER_AGENT) != 0) {
                req.addHeader("User-Agent", getUserAgent());
            }
        }

        /**
         * Computes the same two signatures as PostRequestImpl, but the V2 parameters keep the
         * timestamp generated inside getV2SignParams instead of the one placed in the header.
         */
        private void addOAuthHeader(HttpUriRequest request, boolean isSocialOAuth) {
            String consumerKey = SkynetCache.get().getConsumerKey();
            String consumerSecret = SkynetCache.get().getConsumerSecret();
            String token = isSocialOAuth ? SkynetCache.get().getSocialAccessToken() : SkynetCache
                    .get().getAccessToken();
            String tokenSecret = isSocialOAuth ? SkynetCache.get().getSocialTokenSecret()
                    : SkynetCache.get().getTokenSecret();
            String sigMethod = "HMAC-SHA1";
            String timeStamp = OAuthUtils.generateTimestamp();
            String nonce = OAuthUtils.generateNonce();
            String version = "1.0";

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_token", token);
            params.put("oauth_signature_method", sigMethod);
            params.put("oauth_timestamp", timeStamp);
            params.put("oauth_nonce", nonce);
            params.put("oauth_version", version);

            //签名V2
            HashMap<String, String> signV2Params = getV2SignParams(nonce);
            
            // A signing failure is printed and the Authorization header is left out, so the GET is
            // sent without it.
            try {
                String sig = OAuthUtils.sign(getMethod(), getFinalUrl(), params, consumerSecret,
                        tokenSecret);
                String sig_v2 = OAuthUtils.sign(getMethod(), getFinalUrl(), signV2Params, consumerSecret,
                        tokenSecret);
                String[] kvs = new String[] { "oauth_consumer_key", consumerKey, "oauth_token",
                        token, "oauth_signature_method", sigMethod, "oauth_signature", sig,
                        "oauth_timestamp", timeStamp, "oauth_nonce", nonce, "oauth_version",
                        version, "oauth_signature_v2", sig_v2};
                String header = OAuthUtils.prepareOAuthHeader(kvs);

                request.addHeader("Authorization", header);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the same parameter set as the POST version: the oauth_ values with the regular
         * access token, then the data entries, with null values turned into empty strings.
         */
        private HashMap<String, String> getV2SignParams(String nonce) {
            String consumerKey = SkynetCache.get().getConsumerKey();
            String token = SkynetCache.get().getAccessToken();
            String sigMethod = "HMAC-SHA1";
            String timeStamp = OAuthUtils.generateTimestamp();
            String version = "1.0";
            
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_token", token);
            params.put("oauth_signature_method", sigMethod);
            params.put("oauth_timestamp", timeStamp);
            params.put("oauth_nonce", nonce);
            params.put("oauth_version", version);
            
            HashMap<String, ?> params2 = getData();
            if(params2 != null){
            	Set<String> keySet = params2.keySet();
                for (String key : keySet) {
                    if (key != null) {
                        params.put(key, params2.get(key) == null ? "" : params2.get(key).toString());
                    }
                }
                return params;
            }else
            	return params;
        }

        protected abstract String getUserAgent();

        protected abstract boolean isAccessTokenReady();
    }

    /**
     * Multipart upload request, built when a POST has both a MIME type and a file name; it adds
     * the same OAuth and User-Agent headers as the other two request types.
     */
    abstract static class UploadRequestImpl extends UploadRequest {
        public UploadRequestImpl() {}

        @Override
        protected void onBeforeExecute(HttpClient client, HttpUriRequest req) {
            // Runs after UploadRequest's own hook. The regular and then the social Authorization
            // headers are appended when their tokens are ready, followed by the User-Agent.
            super.onBeforeExecute(client, req);
            final int flags = getFlags();
            if ((flags & FLAG_NEED_OAUTH) != 0 && isAccessTokenReady()) {
                addOAuthHeader(req, false);
            }
            if ((flags & FLAG_NEED_SOCIAL_OAUTH) != 0 && SkynetCache.get().isSocialTokenReady()) {
                addOAuthHeader(req, true);
            }
            
            if ((flags & FLAG_NEED_USER_AGENT) != 0) {
                req.addHeader("User-Agent", getUserAgent());
            }
        }

        /**
         * Signs the same way as GetRequestImpl, with the V2 parameters also keeping the timestamp
         * from getV2SignParams.
         */
        private void addOAuthHeader(HttpUriRequest request, boolean isSocialOAuth) {
            String consumerKey = SkynetCache.get().getConsumerKey();
            String consumerSecret = SkynetCache.get().getConsumerSecret();
            String token = isSocialOAuth? SkynetCache.get().getSocialAccessToken() : SkynetCache.get().getAccessToken();
            String tokenSecret = isSocialOAuth? SkynetCache.get().getSocialTokenSecret() : SkynetCache.get().getTokenSecret();
            String sigMethod = "HMAC-SHA1";
            String timeStamp = OAuthUtils.generateTimestamp();
            String nonce = OAuthUtils.generateNonce();
            String version = "1.0";

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_token", token);
            params.put("oauth_signature_method", sigMethod);
            params.put("oauth_timestamp", timeStamp);
            params.put("oauth_nonce", nonce);
            params.put("oauth_version", version);
            
            HashMap<String, String> signV2Params = getV2SignParams(nonce);

            try {
                String sig = OAuthUtils.sign(getMethod(), getFinalUrl(), params, consumerSecret,
                        tokenSecret);
                String sig_v2 = OAuthUtils.sign(getMethod(), getFinalUrl(), signV2Params, consumerSecret,
                        tokenSecret);
                String[] kvs = new String[] { "oauth_consumer_key", consumerKey, "oauth_token",
                        token, "oauth_signature_method", sigMethod, "oauth_signature", sig,
                        "oauth_timestamp", timeStamp, "oauth_nonce", nonce, "oauth_version",
                        version, "oauth_signature_v2", sig_v2};
                String header = OAuthUtils.prepareOAuthHeader(kvs);
                request.addHeader("Authorization", header);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * The upload's data entries are folded into the V2 parameters through toString, so
         * non-string values are signed as their text form.
         */
        private HashMap<String, String> getV2SignParams(String nonce) {
            String consumerKey = SkynetCache.get().getConsumerKey();
            String token = SkynetCache.get().getAccessToken();
            String sigMethod = "HMAC-SHA1";
            String timeStamp = OAuthUtils.generateTimestamp();
            String version = "1.0";
            
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_token", token);
            params.put("oauth_signature_method", sigMethod);
            params.put("oauth_timestamp", timeStamp);
            params.put("oauth_nonce", nonce);
            params.put("oauth_version", version);
            
            HashMap<String, ?> params2 = getData();
            if(params2 != null){
            	Set<String> keySet = params2.keySet();
                for (String key : keySet) {
                    if (key != null) {
                        params.put(key,
                                params2.get(key) == null ? "" : params2.get(key).toString());
                    }
                }
                return params;
            }else
            	return params;
        }

        /**
         * Both abstract methods are implemented by the anonymous subclass created in
         * RequestBuilder.build().
         */
        protected abstract String getUserAgent();

        protected abstract boolean isAccessTokenReady();
    }
}
