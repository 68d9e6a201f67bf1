package com.lanvofen.android.ferace.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message (AMR) to a file. While it records, the handler gets message 151 about
 * ten times a second with arg1 the loudness from 0 to 13, the microphone frame the screens show.
 */
public class VoiceRecorder {

    public static final int MSG_VOLUME = 151;

    private final Handler mHandler;
    private MediaRecorder mRecorder;
    private File mFile;
    private long mStartTime;
    private volatile boolean mRecording;

    public VoiceRecorder(Handler handler) {
        mHandler = handler;
    }

    /** Throws when the microphone can't be opened (no permission, or in use). */
    public void startRecording(Context context) throws IOException {
        discardRecording();
        File dir = new File(context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null)
                : context.getFilesDir(), "voice");
        dir.mkdirs();
        mFile = new File(dir, "voice" + System.currentTimeMillis() + ".amr");
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setAudioChannels(1);
        mRecorder.setAudioSamplingRate(8000);
        mRecorder.setOutputFile(mFile.getAbsolutePath());
        mRecorder.prepare();
        mRecorder.start();
        mStartTime = SystemClock.elapsedRealtime();
        mRecording = true;
        final MediaRecorder recorder = mRecorder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRecording && recorder == mRecorder) {
                    try {
                        int level = recorder.getMaxAmplitude() * 13 / 0x7FFF;
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_VOLUME, level, 0));
                        Thread.sleep(100);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }).start();
    }

    /** Stops and deletes what was recorded so far. */
    public void discardRecording() {
        release();
        if (mFile != null && mFile.exists()) {
            mFile.delete();
        }
    }

    /**
     * Stops and keeps the file. Returns the length in whole seconds (0 for less than a second), or
     * -1 when nothing was written, which is how a refused microphone shows.
     */
    public int stopRecoding() {
        if (mRecorder == null) {
            return 0;
        }
        boolean stopped = release();
        if (!stopped || mFile == null || !mFile.exists() || mFile.length() == 0) {
            if (mFile != null) {
                mFile.delete();
            }
            return -1;
        }
        return (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
    }

    public boolean isRecording() {
        return mRecording;
    }

    public String getVoiceFilePath() {
        return mFile == null ? null : mFile.getAbsolutePath();
    }

    /** False when the recorder had captured nothing to stop (MediaRecorder throws then). */
    private synchronized boolean release() {
        mRecording = false;
        boolean stopped = true;
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                stopped = false;
            }
            mRecorder.release();
            mRecorder = null;
        }
        return stopped;
    }
}
