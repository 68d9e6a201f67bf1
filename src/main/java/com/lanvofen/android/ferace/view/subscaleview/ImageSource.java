package com.lanvofen.android.ferace.view.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.InputStream;

/**
 * Where SubsamplingScaleImageView reads its image from: a drawable resource or a file/content uri.
 */
public final class ImageSource {
    /** Longest side of the decoded bitmap; larger images are decoded at 1/2, 1/4, ... */
    private static final int MAX_SIDE = 2048;

    private final Uri mUri;
    private final int mResource;

    private ImageSource(Uri uri, int resource) {
        mUri = uri;
        mResource = resource;
    }

    public static ImageSource resource(int resId) {
        return new ImageSource(null, resId);
    }

    public static ImageSource uri(Uri uri) {
        return new ImageSource(uri, 0);
    }

    /**
     * The bitmap, or null when the source can't be read; sample[0] gets the factor it was decoded
     * at (image pixels per bitmap pixel).
     */
    Bitmap decode(Context context, int[] sample) {
        sample[0] = 1;
        if (mUri == null) {
            Drawable drawable = context.getResources().getDrawable(mResource, null);
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // A shape or colour: drawn at its own size, or as a small square if it has none.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 64;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 64;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            read(context, options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            sample[0] = options.inSampleSize;
            return read(context, options);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap read(Context context, BitmapFactory.Options options) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(mUri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
