/*
 * Downloads a URL to a file on one of three pool threads and reports back through the listener.
 * downloadFile hands the work to the executor. download streams the body into a ".part" file
 * beside the target, posts each change of whole percent to the main-thread handler, then renames
 * the file into place and returns its path or null. The result is posted through the same handler
 * after the progress posts, so on the main thread the progress calls arrive before the end call.
 * getInstance keeps one instance, so all callers share the pool and the handler.
 */
package com.lanvofen.commcenter.utils.downloadutil;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL into the app's download directory on a worker thread. The listener hears
 * progress in percent and the end on the main thread, as the callers touch views there.
 */
public class DownladManager {

    private static final String TAG = "DownladManager";
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static DownladManager sInstance;

    private final Context mContext;
    /**
     * At most three downloads run at once; further ones wait in the executor's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    /**
     * Every listener call is posted through this handler, so every listener call runs on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface FileCacheManagerDownLoadListener {
        void onDownLoadSucceed(String filePath);

        void onDownLoadFailure();

        void onDonwLoading(int flowSize);
    }

    /**
     * Keeps only the application context, so the long-lived singleton holds on to no Activity.
     */
    private DownladManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DownladManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownladManager(context);
        }
        return sInstance;
    }

    /**
     * Returns at once. listener must not be null, because both the progress posts and the result
     * post call it without a check.
     */
    public void downloadFile(final String url, final FileCacheManagerDownLoadListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // download returns null for every failure, so a null path picks onDownLoadFailure
                // below.
                final String path = download(url, listener);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path != null) {
                            listener.onDownLoadSucceed(path);
                        } else {
                            listener.onDownLoadFailure();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on a pool thread and returns the absolute path of the finished file or null; an
     * Exception never escapes.
     */
    private String download(String url, final FileCacheManagerDownLoadListener listener) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(url.hashCode());
        }
        // getDownloadPath ends with "/", so plain concatenation puts the file inside that
        // directory. Two URLs with the same last segment share one target file.
        File file = new File(PathUtil.getDownloadPath(mContext) + name);
        // Written beside the target and renamed at the end, so a broken download never
        // leaves a half file under the real name.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any final status other than 200 counts as failure, and nothing is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + ": HTTP " + conn.getResponseCode());
                return null;
            }
            // This is -1 when the server sends no length, and then percent stays 0 for the whole
            // download.
            long total = conn.getContentLength();
            long done = 0;
            int lastPercent = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // Example: 5,000 of 20,000 bytes gives 500000 / 20000 = 25. Multiplying before
                    // dividing keeps whole percents, and long arithmetic keeps done * 100 from
                    // overflowing.
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // lastPercent starts at -1, so the first chunk always posts, even at 0; after
                    // that a post goes out only when the percent changes, not once per 8 KB read.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // percent is a new final value in each pass, so each posted runnable
                        // reports its own number.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDonwLoading(percent);
                            }
                        });
                    }
                }
            } finally {
                // The streams close even when a read or write throws; that exception then reaches
                // the catch below, which deletes the .part file.
                out.close();
                in.close();
            }
            // What File.renameTo does over an existing target depends on the platform, so the old
            // file is removed first.
            if (file.exists()) {
                file.delete();
            }
            // A failed rename gives null, which is reported as failure.
            return part.renameTo(file) ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            // Connection, read and write errors and a malformed URL all end here.
            Log.w(TAG, "download " + url + " failed", e);
            part.delete();
            return null;
        } finally {
            // Runs on every return path, including the early return on a status other than 200.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
