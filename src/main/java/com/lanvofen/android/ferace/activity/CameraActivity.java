/*
 * Shows a full-screen live camera preview, takes a JPEG picture and lets the user keep or discard
 * it, saving a kept picture to a timestamped file. onCreate wires the buttons and a surface
 * callback, and surfaceCreated opens the camera and starts the preview. takePick calls
 * takePicture, whose callback decodes the bytes into bmp in saveToSDCard, and showShotcut then
 * swaps the shutter for submit and cancel. Submit rotates and saves bmp, and both submit and
 * cancel go back to capture mode through reStartPreview. The flags isTakePick, canTake and
 * isPreviewActive are shared across these paths to stop a second capture while one is pending and
 * to gate autofocus taps.
 */
package com.lanvofen.android.ferace.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.PermissionPageUtils;
import com.lanvofen.android.ferace.utils.PictureUtil;
import com.lanvofen.commcenter.utils.ContextUtil;
import com.lanvofen.commcenter.utils.downloadutil.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener{


    private final static String TAG = "CameraActivity";
    /**
     * Saved in surfaceCreated so that change() can attach a newly opened camera to the same
     * surface.
     */
    private SurfaceHolder mHolder;
    /**
     * Opened in surfaceCreated or change() and released in surfaceDestroyed or change(); null
     * while no camera is held, which the click and capture paths check before use.
     */
    private Camera mCamera;
    /**
     * Holds the parameters last built by initCameraParameters; its catch block changes these same
     * settings when it retries.
     */
    private Camera.Parameters mParameters = null;
    Bundle mBundle = null;// 声明一个Bundle对象，用来存储拍照得到的图片

    private View ivTakePhoto, ivChange, ivShortcut;

    private View btnCancel, btnSubmit;

    /**
     * Set when takePicture is called and cleared by showShotcut or by a failed decode, so takePick
     * ignores requests while a capture is in flight.
     */
    private boolean isTakePick;

    /**
     * Starts as the file name from the starting intent, then saveToSDCard replaces it with a new
     * timestamped path; submit writes there and the shortcut button opens it.
     */
    private String mPath;

    /**
     * Starts at 1 because surfaceCreated uses Camera.open(), which opens the first back-facing
     * camera. change() flips it and surfaceCreated sets it back to 1. Submit mirrors the picture
     * only when this is 0.
     */
    private int mCameraPosition = 1;//0：前置；1：后置


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //满屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);

        Intent intent = getIntent();
        // If the extra is absent, mPath stays null until a picture is taken, and the shortcut tap
        // does nothing because of its isEmpty check.
        mPath = intent.getStringExtra(EXTRA_OUTPUT_FILENAME);
        // Without write-storage permission a dialog leading to the app's permission settings is
        // shown, but setup below still runs.
        if(!ContextUtil.checkPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            DialogUtil.showSingleMsgDialog(this, R.string.mis_permission_rationale_write_storage, R.string.go_to_settings,
                    new DialogUtil.DialogClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            PermissionPageUtils.settingPermissionActivity(CameraActivity.this);
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositiveClickEd(Dialog dialog, String result) {

                        }

                        @Override
                        public void onNegativeClick(Dialog dialog) {

                        }
                    });
        }
        findViewById(R.id.back_iv).setOnClickListener(this);
        ivTakePhoto = findViewById(R.id.takePhoto_iv);
        ivTakePhoto.setOnClickListener(this);
        ivChange = findViewById(R.id.change_iv);
        ivChange.setOnClickListener(this);
        ivShortcut = findViewById(R.id.shortcut_iv);
        ivShortcut.setOnClickListener(this);

        btnCancel = findViewById(R.id.cancel_iv);
        btnSubmit = findViewById(R.id.submit_iv);

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        SurfaceView mSurfaceview = (SurfaceView) findViewById(R.id.surfaceView);
        mSurfaceview.setOnClickListener(this);

        SurfaceHolder holder = mSurfaceview.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);// 设置显示的模式
        // addCallback ties the surface lifecycle to opening and releasing the camera, so no camera
        // is opened before the surface exists.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//这个是2.x版本的旧方法要添加这一句
        holder.addCallback(new SurfaceCallback());


        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver();

    }

    /**
     * ACTION_START_CAMERA starts a capture by simulating a tap on the shutter view, but only while
     * the submit button is GONE, which means no taken picture is waiting for review.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);
            if(ACTION_START_CAMERA.equals(action)){
                if( btnSubmit != null && btnSubmit.getVisibility() == View.GONE){
                    if(ivTakePhoto != null){
                        ivTakePhoto.performClick();
                    }
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_START_CAMERA);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.surfaceView:
                // Autofocus is only requested while the preview runs; isPreviewActive is false
                // between takePicture and the next startPreview.
                if (null!=mCamera && isPreviewActive) {
                    mCamera.autoFocus(autoFocusCallback);
                }
                break;
            case R.id.takePhoto_iv:
                takePick();

                break;
            case R.id.change_iv:
                change();
                break;
            case R.id.shortcut_iv:
                if(!TextUtils.isEmpty(mPath)){
                    Intent intent = new Intent( Intent.ACTION_VIEW);
                    // From API 24 a file URI cannot be handed to another app, so a FileProvider
                    // content URI with a read grant is used; older versions pass the plain file
                    // URI.
                    if(Build.VERSION.SDK_INT>=24){
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri imageUri = FileProvider.getUriForFile(this,"com.hoinnet.android.cmcc.wear.fileProvider",new File(mPath));
                        intent.setDataAndType(imageUri,"image/*");
                    }else {
                        intent.setDataAndType(Uri.fromFile(new File(mPath)),"image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(intent);
                }
                break;
            case R.id.cancel_iv:
                reStartPreview();
                break;
            case R.id.submit_iv:
                // bmp is the picture as the sensor delivered it; it is rotated 90 degrees,
                // mirrored when the front camera is in use (mCameraPosition 0), saved to mPath and
                // registered with the gallery.
                if (bmp != null) {
                    Bitmap rotaBitmap = PictureUtil.getRotateBitmap(bmp, 90.0f,mCameraPosition == 0);
                    PictureUtil.saveBitmap(rotaBitmap,mPath);
                    PictureUtil.galleryAddPic(mContext,mPath);

                }

                // The preview restarts whether or not a bitmap was saved.
                reStartPreview();
                break;
            default:
                break;
        }

    }

    /**
     * Returns to capture mode: shows the shutter, hides submit and cancel and re-enables the
     * camera key through canTake. startPreview is needed because the preview stops once
     * takePicture runs.
     */
    private void reStartPreview() {
        canTake = true;
        ivTakePhoto.setVisibility(View.VISIBLE);
        btnSubmit.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        if (null != mCamera){
            mCamera.startPreview();
            isPreviewActive = true;
        }

    }

    private void takePick() {
        // Only the JPEG callback is passed, and the raw callback is null. The preview stops when
        // takePicture runs, so isPreviewActive is cleared for the autofocus check.
        if(!isTakePick && null != mCamera){
            isTakePick  = true;
            mCamera.takePicture(mShutterCallback, null, pictureCallback);
            isPreviewActive = false;
        }

    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.d(TAG, "surfaceCreated");
            mHolder = surfaceHolder;
            try {
                // Camera.open() without an id opens the first back-facing camera, so
                // mCameraPosition is reset to 1. Any failure here or in the setup below is only
                // logged.
                mCamera = Camera.open();
                mCameraPosition = 1;
                mCamera.setPreviewDisplay(surfaceHolder);
                // getPreviewDegree turns the current display rotation into the preview rotation
                // passed to initCameraParameters.
                initCameraParameters(getPreviewDegree());
                mCamera.startPreview();
                isPreviewActive = true;

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "surfaceCreated >>  Exception: " + e.getMessage());
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            // Nothing is adjusted when the surface size or format changes.
            Log.d(TAG, "surfaceChanged");


        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.d(TAG, "surfaceDestroyed");
            // The camera is released when the surface goes away and is opened again in the next
            // surfaceCreated.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * 打开相机参数设置
     */
    private void initCameraParameters(int width) {
        // The argument is passed to setDisplayOrientation, so callers give a rotation in degrees
        // (0, 90, 180 or 270).
        WindowManager manager = getWindowManager();
        Display display = manager.getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // The loop picks the largest non-square supported preview size, replacing the pick only
        // when both sides are larger; for 1920x1080, 1280x720 and 1440x1080 in that order it keeps
        // 1920x1080, and 720x720 would be skipped. That size then becomes the picture size.
        int PreviewWidth = 0;
        int PreviewHeight = 0;
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            if (sizeList.size() > 0) {
                Iterator<Camera.Size> itor = sizeList.iterator();
                while (itor.hasNext()) {
                    Camera.Size cur = itor.next();
                    if (cur.width != cur.height) {
                        if (cur.width > PreviewWidth && cur.height > PreviewHeight) {
                            PreviewWidth = cur.width;
                            PreviewHeight = cur.height;
                        }
                    }
                }
            }
            //设置相机旋转 角度
            mCamera.setDisplayOrientation(width);
            mParameters = mCamera.getParameters();
            //设置照片的格式
            mParameters.setPictureFormat(ImageFormat.JPEG);
            //设置相机预览尺寸
            mParameters.setPreviewSize(screenHeight, screenWidth);
            //设置相机拍摄存储的照片的尺寸
            mParameters.setPictureSize(PreviewWidth, PreviewHeight);
            //图片质量大小
            mParameters.set("jpeg-quality", 100);

            // Continuous video focus is used only when the camera lists it; otherwise the camera
            // keeps its default focus mode.
            if (mParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);


            mCamera.setParameters(mParameters);
            mCamera.cancelAutoFocus();
        } catch (Exception e) {
            // Retry that keeps the settings already put on mParameters and only swaps the preview
            // and picture sizes for the ones the camera currently uses.
            try {
                // Reads the sizes the camera already has applied, since the requested sizes may be
                // what made setParameters fail.
                Camera.Parameters current = mCamera.getParameters();
                Camera.Size previewSize = current.getPreviewSize();
                Camera.Size pictureSize = current.getPictureSize();
                mParameters.setPreviewSize(previewSize.width, previewSize.height);
                mParameters.setPictureSize(pictureSize.width, pictureSize.height);
                mCamera.setParameters(mParameters);
                mCamera.cancelAutoFocus();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
    }

    //按键和方向键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware camera key captures only when no picture is under review (canTake) and only
        // on the first press, not on auto-repeat. The event still goes to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                if (canTake && event.getRepeatCount() == 0) {
                    takePick();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 根据屏幕方向获得相机预览画面旋转的角度
     */
    public int getPreviewDegree() {
        // 获得手机的方向
        int degree = 0;
        // The mapping is 0 to 90, 90 to 0, 180 to 270 and 270 to 180; for example a phone held
        // upright (ROTATION_0) gets a 90-degree preview. Any other value leaves 0.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Log.d(TAG, "rotation : " + rotation);
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
            default:
                break;
        }
        return degree;
    }

    // 拍照瞬间调用
    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.i(TAG, "myShutterCallback:onShutter...");
        }
    };
    // 获得拍照得到的图片数据
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            // Decoding errors are caught here, so a bad frame is logged and the live preview
            // comes back.
            try {
                // The bytes are kept in mBundle under the key "bytes" before they are decoded.
                mBundle = new Bundle();
                mBundle.putByteArray("bytes", bytes);

                // decodeByteArray returns null for data it cannot decode, so the getWidth call in
                // saveToSDCard throws and control lands in the catch below.
                saveToSDCard(bytes);

            } catch (Exception e) {
                e.printStackTrace();
                isTakePick = false;
                reStartPreview();
            }
        }
    };


    /**
     * The last decoded picture, kept until the next capture recycles it; submit reads it.
     */
    Bitmap bmp;

    /**
     * 解码拍下来的照片并生成保存路径
     *
     * @param data
     * @throws IOException
     */
    public void saveToSDCard(byte[] data) throws IOException {

        Log.d(TAG, "saveToSDCard");
        // The previous bitmap is recycled before being replaced, which frees its pixel memory
        // without waiting for garbage collection.
        if(bmp != null){
            bmp.recycle();
        }
        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

        Log.e(TAG,"width:"+bmp.getWidth()+"---height:"+bmp.getHeight());


        // The new path is the camera directory plus the current time in milliseconds, so each
        // capture gets its own file name.
        mPath = PathUtil.getCameraPath(this)
                + System.currentTimeMillis() + ".jpg";

        // The picture is not written here; the file is only written when the user presses submit.
        showShotcut(mPath);

    }

    /**
     * True only while the camera is previewing; autofocus taps check it.
     */
    private boolean isPreviewActive;

    /**
     * Scans camera ids for the first one facing the other way, releases the current camera before
     * opening that one, attaches it to mHolder, reapplies parameters and restarts the preview. If
     * no camera faces the other way, nothing changes.
     */
    private void change() {
        if (null != mCamera) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            String name = Build.MODEL;
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (mCameraPosition == 1) {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {//后置camera变前置
                        mCamera.stopPreview();
                        isPreviewActive = false;
                        mCamera.release();
                        mCamera = null;
                        mCamera = Camera.open(i);
                        try {
                            mCamera.setPreviewDisplay(mHolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // One device model gets a 270-degree display orientation for its front
                        // camera; all other models get 90.
                        if(name.equals("Quiswise Q908")){
                            initCameraParameters(270);
                        }else {
                            initCameraParameters(90);
                        }
                        mCamera.startPreview();
                        isPreviewActive = true;
                        mCameraPosition = 0;
                        break;
                    }
                } else {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {//前置变后置
                        mCamera.stopPreview();//关闭预览 处理数据
                        isPreviewActive = true;
                        mCamera.release();//释放资源
                        mCamera = null;//取消原来摄像头
                        mCamera = Camera.open(i);//打开当前选中的摄像头
                        try {
                            mCamera.setPreviewDisplay(mHolder);//通过surfaceview显示取景画面
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        initCameraParameters(90);
                        mCamera.startPreview();//开始预览
                        isPreviewActive = true;
                        mCameraPosition = 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 自动对焦
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {

            // On a successful focus any one-shot preview callback is cleared; a failed focus does
            // nothing.
            if (success) {
                mCamera.setOneShotPreviewCallback(null);
            }

        }
    };


    private void showShotcut(String localPath) {


        // Review mode: canTake false blocks the camera key and onTakePhotoReceived, and clearing
        // isTakePick lets a new capture start after reStartPreview.
        canTake = false;
        ivTakePhoto.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        isTakePick =false;

    }


    /**
     * Time of the last request accepted by onTakePhotoReceived, used for its 3-second throttle; it
     * starts at 0, so the first request always passes.
     */
    private long lastTimeMillits;
    /**
     * The broadcast action the receiver turns into a shutter tap.
     */
    public static final String ACTION_START_CAMERA = "com.lanvofen.ACTION_START_CAMERA";
    public static final String ACTION_STOP_CAMERA = "com.lanvofen.ACTION_STOP_CAMERA";

    /**
     * False while a taken picture waits for submit or cancel.
     */
    private boolean canTake = true;
    /**
     * Intent extra key read into mPath in onCreate.
     */
    public static final String EXTRA_OUTPUT_FILENAME = "com.lanvofen.extraoutputfilename";


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Ignores requests when a picture is under review or when one was accepted less than 3000 ms
     * earlier; for a request accepted at 10000 ms, one at 12500 ms is dropped and one at 13000 ms
     * is accepted. The capture itself is posted to the UI thread.
     */
    public void onTakePhotoReceived() {

        if (canTake) {
            if (System.currentTimeMillis() - lastTimeMillits < 3000) {
                Log.d(TAG, "receive take photo <3000");
                return;
            }
            lastTimeMillits = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    takePick();
                }
            });
        }

    }

}
