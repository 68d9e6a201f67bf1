/*
 * Plays a chat voice message when its bubble is tapped, animating the bubble icon while the audio
 * runs. The static isPlaying and currentPlayListener are shared by every instance, so a tap first
 * stops whatever voice is playing, and a tap on the message already playing only stops it. A
 * message with direction 1 plays from its local path. Any other message plays only when its status
 * is 1, and status 2 starts a download that stores the local path and sets status 1. playVoice
 * routes sound to the speaker or the earpiece from ChatActivity's mSpeakerPhone, and
 * resetAudioMode restores the route seen at construction.
 */
package com.lanvofen.android.ferace.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.ChatActivity;
import com.lanvofen.android.ferace.entity.Chat;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.lanvofen.commcenter.utils.downloadutil.DownladManager;

import java.io.File;

public class VoicePlayClickListener implements View.OnClickListener {

    private static final String TAG = "VoicePlayClickListener";
    Chat message;
    ImageView voiceIconView;
    String voiceUrl;
    private AnimationDrawable voiceAnimation = null;
    MediaPlayer mediaPlayer = null;

    /**
     * Shared by all instances: whether any voice is playing and which listener owns it, so a tap
     * on another row can stop it.
     */
    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;
    private BaseAdapter adapter;
    private int chatType;
    Activity activity;
    ImageView iv_read_status; // "未听"标志
    AudioManager mAudioManager;
    /**
     * True when the audio mode was MODE_NORMAL at construction. resetAudioMode uses it to choose
     * which route to restore.
     */
    private boolean SysSpeakerphone;


    public VoicePlayClickListener(Chat message, ImageView v, ImageView iv_read_status, BaseAdapter adapter, Activity activity) {
        this.message = message;
        // The local path is read once here, so a later setLocalUrl on the message does not change
        // this field.
        this.voiceUrl = message.getLocalUrl();
        this.iv_read_status = iv_read_status;
        this.adapter = adapter;
        this.voiceIconView = v;
        this.activity = activity;
        chatType = message.getChatType();
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SysSpeakerphone = mAudioManager.getMode() == AudioManager.MODE_NORMAL;
    }

    /**
     * Must run only after showAnimation, because voiceAnimation stays null until that runs. It
     * resets the icon by direction, stops and releases the player if one is still held, then
     * clears the shared flag and the activity's playMsgId and redraws the list.
     */
    public void stopPlayVoice() {
        voiceAnimation.stop();
        if (message.getDirect() == 2) {
            voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
        } else {
            voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
        }

        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        isPlaying = false;
        ((ChatActivity) activity).playMsgId = null;
        adapter.notifyDataSetChanged();
    }

    public void playVoice(String filePath) {
        // A missing file is ignored without notice, and all playback state stays unchanged.
        if (!(new File(filePath).exists())) {
            return;
        }
        ((ChatActivity) activity).playMsgId = message.getMsgId();
        // The player is created before routing because both routing methods do nothing while
        // mediaPlayer is null, and the stream type must be set before prepare().
        mediaPlayer = new MediaPlayer();

        if(((ChatActivity) activity).mSpeakerPhone){
            setModeNormal();
        }else{
            setInCallBySdk();
        }

        try {
            mediaPlayer.setDataSource(filePath);
            // prepare() loads the file on the calling thread, before start().
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released and nulled before stopPlayVoice, so that method skips
                    // calling stop() on a released player, which would throw
                    // IllegalStateException.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice(); // stop animation
                }
            });
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
            showAnimation();

            // 如果是接收的消息
            if (message.getDirect() == 2) {
                try {
                    // Marks the message as acked. If that throws, the flag is set back to false.
                    if (!message.isAcked()) {
                        message.setAcked(true);
                    }
                } catch (Exception e) {
                    message.setAcked(false);
                }
                // The unheard marker is hidden, and listened is set, only while the marker is
                // showing. save() then stores the ack and listened state.
                if (!message.isListened() && iv_read_status != null && iv_read_status.getVisibility() == View.VISIBLE) {
                    // 隐藏自己未播放这条语音消息的标志
                    iv_read_status.setVisibility(View.INVISIBLE);
                    message.setListened(true);
                }
                message.save();
            }

        } catch (Exception e) {
            // A failure during setup or start clears the shared state and redraws, so the row is
            // not left marked as playing.
            Log.e(TAG, "play voice failed", e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            isPlaying = false;
            ((ChatActivity) activity).playMsgId = null;
            adapter.notifyDataSetChanged();
        }
    }

    // show the voice playing animation
    private void showAnimation() {
        // play voice, and start animation
        if (message.getDirect() == 2) {
            voiceIconView.setImageResource(R.anim.voice_from_icon);
        } else {
            voiceIconView.setImageResource(R.anim.voice_to_icon);
        }
        // The icon's drawable is the frame animation just set, so the cast holds and start() runs
        // it.
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    @Override
    public void onClick(View v) {
        String st = activity.getResources().getString(R.string.is_download_voice_click_later);
        // If this same message is playing, the tap only stops it. Otherwise the other voice is
        // stopped and this one starts.
        if (isPlaying) {
            if (((ChatActivity) activity).playMsgId != null
                    && ((ChatActivity) activity).playMsgId.equals(message.getMsgId())) {
                currentPlayListener.stopPlayVoice();
                return;
            }
            currentPlayListener.stopPlayVoice();
        }

        if (message.getDirect() == 1) {
            playVoice(voiceUrl);
        } else {
            // Status 1 plays only an existing regular file. Status 3 only shows a toast. Status 2
            // shows the same toast and downloads the message content.
            if (message.getStatus() == 1) {
                File file = new File(voiceUrl);
                if (file.exists() && file.isFile()) {
                    playVoice(voiceUrl);
                } else {
                    Log.e(TAG, "file not exist");
                }

            } else if (message.getStatus() == 3) {
                ToastUtils.showShort(activity, st);
            } else if (message.getStatus() == 2) {
                ToastUtils.showShort(activity, st);
                DownladManager.getInstance(activity).downloadFile(message.getContent(), new DownladManager.FileCacheManagerDownLoadListener() {
                    @Override
                    public void onDownLoadSucceed(final String localFullName) {
                        message.setLocalUrl(localFullName);
                        // Status, save and redraw are posted to the UI thread, because
                        // notifyDataSetChanged updates views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                message.setStatus(1);
                                message.save();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onDownLoadFailure() {

                    }

                    @Override
                    public void onDonwLoading(int i) {

                    }

                });
            }
        }
    }

    /**
     * 设置通话
     */
    private void setInCallBySdk() {
        if (mAudioManager != null && mediaPlayer != null) {
            // API 21 and later use MODE_IN_COMMUNICATION and older versions use MODE_IN_CALL. With
            // the speaker off and the voice-call stream, playback goes to the earpiece.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            else
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            try {
                mAudioManager.setSpeakerphoneOn(false);

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置正常
     */
    private void setModeNormal() {
        if (mAudioManager != null && mediaPlayer != null) {
            try {
                // Speaker on, normal mode and the ring stream play the audio out loud.
                mAudioManager.setSpeakerphoneOn(true);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void resetAudioMode() {
        Log.d(TAG, "2SysSpeakerphone--------------->" + SysSpeakerphone);
        // Both routes need a non-null mediaPlayer, so this has no effect once the player has been
        // released and nulled.
        if (SysSpeakerphone) {
            setModeNormal();
        } else {
            setInCallBySdk();
        }
    }

}
