/*
 * Wraps the platform AudioManager's focus calls and, on success, sends broadcasts describing the
 * focus change to their receivers. requestAudioFocus records that focus is held and which duration
 * hint was used. abandonAudioFocus reads both, so it acts only after a granted request, and one
 * abandon clears the flag for later calls.
 */
package com.netease.cloudmusic.mini.player.audiofocus;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class NeteaseMusicAudioManager {

	private AudioManager mAudioManager;

	/**
	 * Hint of the last granted request; it decides whether abandoning focus sends a broadcast.
	 */
	private int mDurationHint;

	private Context mContext;

	/**
	 * True between a granted request and the next abandon.
	 */
	private boolean mRequested;

	public static final String BROADCAST_ACTIONS_AUDIO_FOCUS = "audioFocus";
	public static final String BROADCAST_ACTIONS_UN_AUDIO_FOCUS = "unAudioFocus";
	
	public static final String INTENT_KEY_AUDIO_FOCUS_CHANGE = "focusChange";
	
	public NeteaseMusicAudioManager(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mContext = context;
	}

	public int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l) {
		// Without a granted request, the platform is not called and failure is returned.
		if (!mRequested) {
			return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		}
		mRequested = false;
		mAudioManager.abandonAudioFocus(l);
		// Only transient focus requests announce that focus was given back
		boolean willPauseMusic = mDurationHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT 
							|| mDurationHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
							|| mDurationHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
		if (willPauseMusic) {
			Intent intent = new Intent(BROADCAST_ACTIONS_UN_AUDIO_FOCUS);
			// For example, abandoning after an AUDIOFOCUS_GAIN_TRANSIENT request sends
			// unAudioFocus with focusChange set to AUDIOFOCUS_GAIN, while abandoning after a plain
			// AUDIOFOCUS_GAIN request sends nothing.
			intent.putExtra(INTENT_KEY_AUDIO_FOCUS_CHANGE, AudioManager.AUDIOFOCUS_GAIN);
			mContext.sendBroadcast(intent);
		}
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l, int streamType, int durationHint) {
		int result = mAudioManager.requestAudioFocus(l, streamType, durationHint);
		// A result other than granted is passed back unchanged, and no state is recorded.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return result;
		}
		mRequested = true;
		mDurationHint = durationHint;
		// Broadcast the focus loss that this request causes for other players
		int broadcastFlag = 0;
		switch (durationHint) {
		case AudioManager.AUDIOFOCUS_GAIN:
			broadcastFlag = AudioManager.AUDIOFOCUS_LOSS;
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
			broadcastFlag = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			broadcastFlag = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
			break;
		default:
			// For any other hint, focus stays recorded as held but no broadcast is sent.
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
		Intent intent = new Intent(BROADCAST_ACTIONS_AUDIO_FOCUS);
		intent.putExtra(INTENT_KEY_AUDIO_FOCUS_CHANGE, broadcastFlag);
		mContext.sendBroadcast(intent);
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

}
