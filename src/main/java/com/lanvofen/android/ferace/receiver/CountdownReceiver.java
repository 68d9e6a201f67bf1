/*
 * Broadcast receiver that logs every action it gets. It stops the shared AudioPlayer only when the
 * action equals the single literal it checks, and does nothing else for other actions.
 */
package com.lanvofen.android.ferace.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvofen.android.ferace.utils.AudioPlayer;

public class CountdownReceiver extends BroadcastReceiver {

	private final static String TAG = "CountdownReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive: action = " + action);
		if ("com.hoinnet.ACTION.CALL_POLICE".equals(action)) {
			AudioPlayer.getInstance(context).stop();
		}
	}

}
