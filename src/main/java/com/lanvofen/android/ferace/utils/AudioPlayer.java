package com.lanvofen.android.ferace.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.hoinnet.android.cmcc.wear.R;

/**
 * The alarm sound the phone rings with (raw/meeting), one for the whole app so that the stop
 * broadcast (CountdownReceiver) silences whatever play started.
 */
public class AudioPlayer {

    private static AudioPlayer sInstance;

    private final Context mContext;
    private MediaPlayer mPlayer;

    private AudioPlayer(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AudioPlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioPlayer(context);
        }
        return sInstance;
    }

    /** Rings the alarm sound over and over until stop. */
    public synchronized void play() {
        stop();
        mPlayer = MediaPlayer.create(mContext, R.raw.meeting);
        if (mPlayer != null) {
            mPlayer.setLooping(true);
            mPlayer.start();
        }
    }

    public synchronized void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
