/*
 * Holds the camera only while the screen is in front: onResume opens it and starts the preview,
 * and onPause stops and releases it. Each preview frame goes to onPreviewFrame, which runs decode
 * on it, and the first frame that yields text ends the activity with RESULT_OK. The SurfaceHolder
 * callback attaches the preview to the view once its surface exists. If the camera cannot be
 * opened, mCamera stays null and the screen shows only its hint and back button.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hoinnet.android.cmcc.wear.R;

import java.io.IOException;

/**
 * 扫一扫: decodes a QR code from the camera's preview frames and returns its text as the
 * "_extra_result" extra. The "prompt_key" extra picks the hint: 1 a watch's IMEI (AddDevice),
 * 2 the watch's Bluetooth pairing code (DataDownload), none a friend's code (SearchFriend).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String EXTRA_RESULT = "_extra_result";
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Any value other than 1 or 2, including a missing extra (read as 0), shows the friend
        // prompt.
        int prompt = getIntent().getIntExtra("prompt_key", 0);
        ((TextView) findViewById(R.id.prompt_tv)).setText(prompt == 1 ? R.string.capture_prompt_imei
                : prompt == 2 ? R.string.capture_prompt_ble : R.string.capture_prompt_friend);
        // Back finishes without calling setResult, so the caller receives RESULT_CANCELED.
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open takes the first back-facing camera and returns null when there is none;
            // getParameters then throws a NullPointerException, which the catch below handles.
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            if (!parameters.getSupportedPreviewSizes().isEmpty()) {
                // The first supported size is used as is; the list's order depends on the device.
                Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (RuntimeException e) {
            // No camera, or it is busy: the screen stays with its hint and back button.
            e.printStackTrace();
            // A null camera keeps onPause and surfaceCreated from touching a camera that failed to
            // open.
            mCamera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The frame callback is cleared before stopping and releasing, so no frame reaches
            // onPreviewFrame from a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Each preview frame (NV21: its luminance plane first) is tried until one holds a QR code. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // decode needs the current preview size to know how many bytes of the frame form the
        // luminance plane: width times height, counted from the start.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
            finish();
        }
    }

    static String decode(byte[] data, int width, int height) {
        try {
            // The crop covers the whole frame from offset 0,0, and false means the image is not
            // mirrored horizontally.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            // HybridBinarizer turns the luminance into black and white; QRCodeReader throws when
            // it finds no code.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            // Any failure, including a frame with no QR code, returns null, so the next frame is
            // tried.
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface appears after onResume has opened the camera, the preview is attached
        // here; if opening failed, there is nothing to attach.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Nothing to do here, because onPause already stops and releases the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
