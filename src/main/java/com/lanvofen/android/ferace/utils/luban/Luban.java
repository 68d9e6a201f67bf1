/*
 * Each get() makes a fresh single-use job, which load() and setCompressListener() fill before
 * launch(). launch() starts a new thread that runs compress(), then posts either the file or the
 * exception to the main looper. A job with no listener still compresses, but reports nothing.
 */
package com.lanvofen.android.ferace.utils.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks a picture before upload: decoded at a power-of-two sample size until its long side is at
 * most 1280 px, then saved as a JPEG (quality 60) in the cache folder. Runs on a worker thread;
 * onStart comes at once, onSuccess with the new file or onError on the main thread.
 * Use: Luban.get(context).load(path).setCompressListener(listener).launch().
 */
public class Luban {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private final File mCacheDir;
    private String mPath;
    private OnCompressListener mListener;

    private Luban(Context context) {
        mCacheDir = new File(context.getCacheDir(), "luban");
    }

    public static Luban get(Context context) {
        return new Luban(context);
    }

    public Luban load(String path) {
        mPath = path;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        mListener = listener;
        return this;
    }

    public void launch() {
        // The Handler is bound to the main looper rather than to the calling thread, so launch()
        // may be called from any thread and the results still arrive on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        if (mListener != null) {
            // onStart runs on the caller's thread before the worker thread starts.
            mListener.onStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = compress();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onSuccess(file);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Any exception from compress() goes to onError, whether an IOException for an
                    // unreadable picture or a runtime error. Examples are a null path or running
                    // out of memory.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onError(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private File compress() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPath, options);
        // If the file is not an image, the bounds-only decode leaves both sizes at -1, so the file
        // is rejected here before any pixels are loaded.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not a picture: " + mPath);
        }
        int sample = 1;
        // Doubling stops once the long side divided by the sample is at most MAX_SIDE. A 4000x3000
        // photo tries 4000, then 2000, then 1000, so it ends at sample 4 and decodes at about
        // 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(mPath, options);
        if (bitmap == null) {
            throw new IOException("can't decode " + mPath);
        }
        mCacheDir.mkdirs();
        // The file name joins the current time with the hash of the source file's name, and files
        // build up in the cache folder because nothing here deletes them.
        File out = new File(mCacheDir, System.currentTimeMillis() + "_" + new File(mPath).getName().hashCode() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
        } finally {
            // The bitmap is recycled in finally so its pixel memory is freed even when writing
            // fails. The file is returned only after the stream has closed.
            bitmap.recycle();
        }
        return out;
    }
}
