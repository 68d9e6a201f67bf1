/*
 * Collects a feedback form with text, up to three pictures, an optional voice clip and a callback
 * choice, and sends it to the server. Pressing the OK button starts a chain run by mHandler: each
 * picture without a url is uploaded one at a time, and then the urls are joined and passed to
 * submit. The picture grid is backed by mList, which ends with a placeholder tile that opens the
 * photo picker. Holding the sound button records through VoiceRecorder, and releasing it shows a
 * row whose tag holds the file path that the play and delete buttons read. mSubmitting stops a
 * second press while the chain runs, and each failure path clears it.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.PlazaDynamicImageAdapter;
import com.lanvofen.android.ferace.adapter.VoicePlayClickListener;
import com.lanvofen.android.ferace.entity.DynamicImageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.PhotoPicker;
import com.lanvofen.android.ferace.utils.VoiceRecorder;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps on grid cells and clicks on the OK, play and delete buttons. The callback toggle
 * and the record button have their own listeners.
 */
public class FeedbackActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private EditText etContent;
    /**
     * Sent as isCallback by submit only when it is exactly FLAG_OPEN or FLAG_CLOSE.
     */
    public String fbackreturn = "2"; //1-回访，2-不回访
    private ImageView fbackReturn;

    private GridView mGridView;
    /**
     * Caps the picker selection. Once three pictures are chosen, onActivityResult leaves out the
     * placeholder tile.
     */
    public static final int MAX_SIZE = 3;
    private static final int REQUEST_IMAGE = 10;
    /**
     * Stays null until the picker returns a result. Until then onItemClick passes null as the
     * picker's starting selection.
     */
    private ArrayList<String> mSelectPath;
    private PlazaDynamicImageAdapter mAdapter;
    /**
     * Shared by the adapter, the upload handler and submit. A bean whose localPath is "-2" is the
     * picker placeholder, and the upload and picker code skip it.
     */
    private List<DynamicImageBean> mList = new ArrayList<>();

    private Button btnSound;
    private View fback_sound_ll;
    private Button btnPlay;
    private Button btnDel;
    private MediaPlayer mMediaPlayer;

    private String voiceUrl = "";
    private static final int TYPE_UPLOAD = 0x01;
    private static final int TYPE_UPLOAD_COMPLIRE = 0x02;

    private PowerManager.WakeLock wakeLock;
    private VoiceRecorder mVoiceRecorder;
    /**
     * Set when OK is pressed. It is cleared when an upload fails, when an upload reply has a bad
     * code or bad JSON, and when the text is empty. On success the activity finishes instead.
     */
    private boolean mSubmitting;

    private ImageView micImage;
    /**
     * Fourteen frames indexed by the volume level in MSG_VOLUME's arg1. Indexes outside 0..13 are
     * ignored.
     */
    private Drawable[] micImages;
    private View recordingContainer;
    private TextView recordingHint;
    private static final String FLAG_OPEN = "1";
    private static final String FLAG_CLOSE = "2";

    /**
     * Drives the upload chain. TYPE_UPLOAD uploads the next pending picture, and each successful
     * upload callback posts TYPE_UPLOAD again. When nothing is pending, TYPE_UPLOAD_COMPLIRE builds the
     * url list and submits.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_UPLOAD: {
                    DynamicImageBean bean = null;
                    for (DynamicImageBean b : mList) {
                        // Picks the first real picture that still has no url. Pictures uploaded on
                        // an earlier try keep their url, so pressing OK again after an empty-text
                        // error does not upload them twice.
                        if (TextUtils.isEmpty(b.url) && !"-2".equals(b.localPath)) {
                            bean = b;
                            break;
                        }
                    }
                    // With no pictures left, this also covers a list that holds only the
                    // placeholder, which submits with an empty url string.
                    if (bean == null) {
                        mHandler.sendEmptyMessage(TYPE_UPLOAD_COMPLIRE);
                    } else {
                        uploadFile("p_appPic", bean);
                    }
                }
                break;
                case TYPE_UPLOAD_COMPLIRE: {
                    // Joins the urls with commas and then drops the trailing one. For example,
                    // "u1" and "u2" build "u1,u2," and end as "u1,u2".
                    StringBuilder builder = new StringBuilder();
                    for (DynamicImageBean b : mList) {
                        if (!TextUtils.isEmpty(b.url)) {
                            builder.append(b.url);
                            builder.append(",");
                        }
                    }
                    if (!TextUtils.isEmpty(builder.toString())) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    submit(builder.toString());
                }
                break;
                case VoiceRecorder.MSG_VOLUME: {

                    // The guard keeps a stray level from indexing past micImages.
                    int index = msg.arg1;
                    if (index > -1 && index < micImages.length) {
                        micImage.setImageDrawable(micImages[msg.arg1]);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initTitleBar(R.string.feed_back);

        initView();
        // Looked up after initView, and used only by submit.
        etContent = (EditText) findViewById(R.id.more_yjfk_content);

        initData();
        // Built after initView. The handler's MSG_VOLUME case reads this array, so volume messages
        // must not arrive before recording starts.
        micImages = new Drawable[]{
                getResources().getDrawable(R.drawable.record_animate_01, null),
                getResources().getDrawable(R.drawable.record_animate_02, null),
                getResources().getDrawable(R.drawable.record_animate_03, null),
                getResources().getDrawable(R.drawable.record_animate_04, null),
                getResources().getDrawable(R.drawable.record_animate_05, null),
                getResources().getDrawable(R.drawable.record_animate_06, null),
                getResources().getDrawable(R.drawable.record_animate_07, null),
                getResources().getDrawable(R.drawable.record_animate_08, null),
                getResources().getDrawable(R.drawable.record_animate_09, null),
                getResources().getDrawable(R.drawable.record_animate_10, null),
                getResources().getDrawable(R.drawable.record_animate_11, null),
                getResources().getDrawable(R.drawable.record_animate_12, null),
                getResources().getDrawable(R.drawable.record_animate_13, null),
                getResources().getDrawable(R.drawable.record_animate_14, null)
        };
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while recording. It is acquired on ACTION_DOWN and released on
        // ACTION_UP, on other actions such as cancel, on a start failure and in onPause.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Ferace");
        // The recorder is given mHandler, whose MSG_VOLUME case turns each level into a mic frame.
        mVoiceRecorder = new VoiceRecorder(mHandler);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingContainer = findViewById(R.id.recording_container);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        // Created once and reused for every play. onDestroy releases it and sets it to null, and
        // the play click checks for that null.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Resets the play button icon when the clip ends.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVoice();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopVoice();
                // Returning false makes MediaPlayer also call the completion listener, so
                // stopVoice can run twice. That is harmless because stopVoice only stops while
                // playing.
                return false;
            }
        });
    }

    private void initView() {
        //回访设置
        fbackReturn = (ImageView) findViewById(R.id.iv_fback_return);
        fbackReturn.setOnClickListener(new View.OnClickListener(
        ) {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the old value and then the value flips. "2" shows
                // ic_open and becomes "1", and "1" shows ic_close and becomes "2".
                int resid = FLAG_CLOSE.equals(fbackreturn) ? R.drawable.ic_open : R.drawable.ic_close;
                fbackReturn.setImageResource(resid);
                if (FLAG_OPEN.equals(fbackreturn)) {
                    fbackreturn = FLAG_CLOSE;
                } else {
                    fbackreturn = FLAG_OPEN;
                }

            }

        });
        // 图片初始化
        mGridView = (GridView) findViewById(R.id.feed_back_gridview);
        mGridView.setOnItemClickListener(this);
        // The adapter holds the same mList instance, so every change must be followed by
        // notifyDataSetChanged.
        mAdapter = new PlazaDynamicImageAdapter(this, mList);
        mGridView.setAdapter(mAdapter);

        //音频 初始化
        btnSound = (Button) findViewById(R.id.fback_sound_btn);
        btnSound.setOnTouchListener(new PressToSpeakListen());

        findViewById(R.id.more_yjfk_ok).setOnClickListener(this);

        fback_sound_ll = findViewById(R.id.fback_sound_ll);
        btnPlay = (Button) findViewById(R.id.fback_play_btn);
        btnPlay.setOnClickListener(this);
        btnDel = (Button) findViewById(R.id.fback_del_btn);
        btnDel.setOnClickListener(this);
    }

    /**
     * Starts the grid with only the placeholder tile.
     */
    private void initData() {
        mList.clear();
        mList.add(getCamera());
        mAdapter.notifyDataSetChanged();
    }

    // Placeholder entry that opens the photo picker
    private DynamicImageBean getCamera() {
        DynamicImageBean bean = new DynamicImageBean();
        bean.localPath = "-2";
        return bean;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the placeholder tile opens the picker. Taps on real pictures do nothing here.
        if ("-2".equals(mList.get(position).localPath)) {
            // Rebuilds the starting selection from the current grid so the picker shows what is
            // already chosen. mSelectPath is null before the first result, so this is skipped
            // then.
            if (mSelectPath != null) {
                mSelectPath.clear();
                for (DynamicImageBean b : mList) {
                    if (!"-2".equals(b.localPath)) {
                        mSelectPath.add(b.localPath);
                    }
                }
            }
            PhotoPicker.create()
                    .showCamera(true)
                    .count(MAX_SIZE)
                    .multi()
                    .origin(mSelectPath)
                    .start(this, REQUEST_IMAGE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_yjfk_ok: {
                // Ignores repeated presses while an upload or submit is in progress.
                if (!mSubmitting) {
                    mSubmitting = true;
                    mHandler.sendEmptyMessage(TYPE_UPLOAD);
                }
            }
            break;
            case R.id.fback_play_btn: {
                // After onDestroy the player is null, so a late click does nothing.
                if (mMediaPlayer == null)
                    return;
                if (isPlaying()) {
                    stopVoice();
                } else
                    playVoice();
            }
            break;
            case R.id.fback_del_btn: {
                // The tag holds the recorded file path set by sendVoice. If it is not a String, no
                // clip exists and the click does nothing.
                Object obj = fback_sound_ll.getTag();
                if (obj instanceof String) {
                    String path = (String) obj;
                    deleteFile(new File(path));
                    fback_sound_ll.setTag(null);
                    voiceUrl = null;
                    fback_sound_ll.setVisibility(View.GONE);
                    DynamicImageBean tf = (DynamicImageBean) fback_sound_ll.getTag();
                    mList.remove(tf);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE) {

            if (resultCode == Activity.RESULT_OK) {

                // Replaces the whole list with the picker's result, not adding to it.
                mSelectPath = data.getStringArrayListExtra("select_result");
                mList.clear();
                // The placeholder is added first, and each picture is then inserted at index 0, so
                // it stays last. For example, a result of [a, b] gives [b, a, placeholder]. A
                // result of three paths gives only [c, b, a].
                if (mSelectPath == null || mSelectPath.size() < MAX_SIZE) {
                    mList.add(getCamera());
                }
                if (mSelectPath != null) {
                    for (String path : mSelectPath) {
                        DynamicImageBean bean = new DynamicImageBean();
                        bean.localPath = path;
                        // Marks every picked picture with the same upload type that the handler
                        // passes to uploadFile.
                        bean.type = "p_appPic";
                        mList.add(0, bean);
                    }
                }

                mAdapter.notifyDataSetChanged();

            }

        }

    }

    /**
     * Shows the play/delete row only if the recorder's file exists. It stores the path in the
     * row's tag, where playVoice and the delete click read it.
     */
    private void sendVoice(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            fback_sound_ll.setTag(filePath);
            fback_sound_ll.setVisibility(View.VISIBLE);
        }
    }

    // 删除文件
    private boolean deleteFile(File file) {
        // Returns false for null. Otherwise it returns File.delete's result, which the caller
        // ignores.
        return file != null ? file.delete() : false;
    }

    private void playVoice() {
        try {
            // Reset puts the player back into the idle state that setDataSource needs, so the clip
            // can be played more than once.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource((String) fback_sound_ll.getTag());
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            btnPlay.setBackgroundResource(R.drawable.sound_stop_btn);
        } catch (Exception e) {
            e.printStackTrace();
            btnPlay.setBackgroundResource(R.drawable.sound_play_btn);
        }

    }

    private void stopVoice() {
        // The button icon is reset even when nothing was playing, so the completion, error and
        // onDestroy paths all leave the play icon.
        if (mMediaPlayer != null && isPlaying()) {
            mMediaPlayer.stop();
        }
        btnPlay.setBackgroundResource(R.drawable.sound_play_btn);
    }

    private boolean isPlaying() {

        boolean isPlaying = false;
        if (mMediaPlayer != null) {
            // MediaPlayer.isPlaying can throw when the player is in an invalid state. Here that
            // case is reported as not playing.
            try {
                isPlaying = mMediaPlayer.isPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isPlaying;

    }

    @Override
    protected void onDestroy() {
        // Stops playback before release so the icon is reset while the player still exists.
        stopVoice();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Uploads one picture. On success it stores the returned url on the bean and posts TYPE_UPLOAD
     * so the handler moves on to the next picture.
     */
    private void uploadFile(String type, final DynamicImageBean bean) {
        NetWorkManager.getInstance().upload(type, bean.localPath, UserBean.getInstance().userid, new RequestCallback() {

            @Override
            public void onSuccess(Object object) {
                // Closes any progress dialog before the reply is checked.
                DialogUtil.closeProgress();
                if (object instanceof String) {
                    String data = (String) object;
                    try {
                        JSONObject jo = new JSONObject(data);
                        String retCode = jo.optString("retCode");
                        // A retCode other than "0" ends the chain here, with no url stored on the
                        // bean, and allows OK to be pressed again.
                        if (!"0".equals(retCode)) {
                            ToastUtils.showLong(mContext, R.string.send_fail);
                            DialogUtil.closeProgress();
                            mSubmitting = false;
                            return;
                        }
                        // optString returns "" when the key is missing. The bean then still counts
                        // as pending on the next TYPE_UPLOAD.
                        String url = jo.optString("url");
                        bean.url = url;
                        bean.state = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Retrying the same picture would loop without end, as on a failed upload.
                        ToastUtils.showLong(mContext, R.string.send_fail);
                        mSubmitting = false;
                        return;
                    }

                }
                mHandler.sendEmptyMessage(TYPE_UPLOAD);
            }

            // A network failure ends the chain. Already uploaded pictures keep their url for the
            // next try.
            @Override
            public void onFail(ServerError error) {
                ToastUtils.showLong(mContext, R.string.send_fail);
                mSubmitting = false;
            }
        });
    }

    /**
     * Sends the text, the picture urls, user and location data, and the callback choice. It then
     * closes the activity without waiting for the reply.
     */
    public void submit(String urls) {
        String content = etContent.getText().toString();
        // Empty text stops the submit and clears mSubmitting so the user can type and press OK
        // again.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showLong(mContext, R.string.empty_suggest_content);
            mSubmitting = false;

        } else {// 提交后返回上个页面
            DialogUtil.showProgress(this, R.string.sending);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userId", UserBean.getInstance().userid);
            params.put("nickName", UserBean.getInstance().userName);
            params.put("deviceType", "2");
            params.put("mobile", UserBean.getInstance().mobileNo);
            if (FLAG_CLOSE.equals(fbackreturn)) {
                params.put("isCallback", FLAG_CLOSE);
            } else if (FLAG_OPEN.equals(fbackreturn)) {
                params.put("isCallback", FLAG_OPEN);
            }
            params.put("remark", content);
            // picUrl is left out entirely when no picture was uploaded.
            if (!TextUtils.isEmpty(urls)) {
                params.put("picUrl", urls);
            }
            App app = (App) getApplication();
            // Location fields are sent only when the application object holds a location.
            if (app.mLocationInfo != null) {
                params.put("lat", String.valueOf(app.mLocationInfo.lat));
                params.put("lon", String.valueOf(app.mLocationInfo.lon));
                params.put("address", app.mLocationInfo.addr);
            }
            params.put("packname", getPackageName());

            NetWorkManager.getInstance().saveUserFeedBack(params, new RequestCallback() {

                @Override
                public void onSuccess(Object object) {
                    if (object != null) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            String retCode = jo.optString("retCode");
                            String message = jo.optString("message");
                            // On a non-zero retCode, the server's message is shown as the toast
                            // text.
                            if ("0".equals(retCode)) {
                                ToastUtils.showLong(mContext, R.string.send_success);
                            } else {
                                ToastUtils.showLong(mContext, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError error) {
                    ToastUtils.showLong(mContext, R.string.save_fail);
                }
            });
            // Runs right after the request starts, so the toasts above appear after the activity
            // has closed.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress dialog, wake lock, shared player and active recording are all released here so
        // none outlive the visible screen.
        DialogUtil.closeProgress();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // VoicePlayClickListener keeps static state for whichever clip is playing anywhere in the
        // app, and this stops it.
        if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
        }
        // Any error while discarding the recording is ignored so onPause always completes.
        try {
            if (mVoiceRecorder.isRecording()) {
                mVoiceRecorder.discardRecording();
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Hold-to-record touch handling. Press starts recording, dragging above the button's top edge
     * arms a cancel, and release either discards the clip or keeps it.
     */
    class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                // 按下
                case MotionEvent.ACTION_DOWN:
                    // Returning false on ACTION_DOWN means this view receives no more events for
                    // that gesture, so no ACTION_UP follows.
                    if (!ContextUtil.isExitsSdcard()) { // 判断是否有SD卡
                        String st4 = getResources().getString(R.string.Send_voice_need_sdcard_support);
                        ToastUtils.showLong(mContext, st4);
                        result = false;
                    } else {
                        try {
                            v.setPressed(true);
                            wakeLock.acquire();
                            // Stops any other clip before the microphone is opened.
                            if (VoicePlayClickListener.isPlaying)
                                VoicePlayClickListener.currentPlayListener.stopPlayVoice();
                            recordingContainer.setVisibility(View.VISIBLE);
                            recordingHint.setText(getString(R.string.move_up_to_cancel));
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);
                            mVoiceRecorder.startRecording(getApplicationContext());
                            result = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            v.setPressed(false);
                            if (wakeLock.isHeld())
                                wakeLock.release();
                            if (mVoiceRecorder != null) {
                                mVoiceRecorder.discardRecording();
                            }
                            recordingContainer.setVisibility(View.INVISIBLE);
                            ToastUtils.showLong(mContext, R.string.recoding_fail);
                        }
                    }
                    break;
                // 松开
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    // A negative y means the finger was released above the button's top edge, so
                    // the clip is discarded.
                    if (event.getY() < 0) {
                        // discard the recorded audio.
                        mVoiceRecorder.discardRecording();

                    } else {
                        // stop recording and send voice file
                        String st1 = getResources().getString(R.string.Recording_without_permission);
                        String st2 = getResources().getString(R.string.The_recording_time_is_too_short);
                        String st3 = getResources().getString(R.string.send_failure_please);
                        try {
                            // A positive length keeps the clip. -1 shows the permission message.
                            // Any other value, including 0, shows the too-short message.
                            int length = mVoiceRecorder.stopRecoding();
                            if (length > 0) {
                                sendVoice(mVoiceRecorder.getVoiceFilePath());
                            } else if (length == -1) {
                                ToastUtils.showLong(mContext, st1);
                            } else {
                                ToastUtils.showLong(mContext, st2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showLong(mContext, st3);
                        }
                    }
                    result = true;
                    break;
                // Only switches the hint between "release to cancel" and "move up to cancel" as
                // the finger crosses the top edge. Recording carries on either way.
                case MotionEvent.ACTION_MOVE: {
                    if (event.getY() < 0) {
                        recordingHint.setText(getString(R.string.release_to_cancel));
                        recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    result = true;
                    break;
                }
                // Any other action, such as a cancelled gesture, hides the overlay, drops the wake
                // lock and discards the recording. It returns false.
                default:
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    if (mVoiceRecorder != null) {
                        mVoiceRecorder.discardRecording();
                    }

            }
            return result;
        }

    }

}
