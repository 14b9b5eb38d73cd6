/*
 * Service that stays alive to play or stop a looping sound when clients send messages through its
 * Messenger. onCreate builds the shared SoundManager and raises the isRunning flag, and onDestroy
 * stops, clears and releases the sound before lowering the flag. The static handler reaches the
 * manager only through the static field, so messages depend on onCreate having run first.
 */
package com.jp.shotdocs.utils;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.jp.shotdocs.libs.SoundManager;

public class ServiceAudio extends Service {
	/**
	 * Static so the static SoundHandler can reach it; each onCreate replaces it.
	 */
	private static SoundManager mSoundManager;
	private static boolean isRunning = false;
	private static final String TAG = "MyService";
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_INT_VALUE = 3;
	public static final int MSG_SET_STRING_VALUE = 4;
	public static final int MSG_PLAY_SOUND = 5;
	public static final int MSG_STOP_SOUND = 6;
	MediaPlayer player;
	/**
	 * Clients bind to this Messenger and send messages to it; SoundHandler handles each one on the
	 * looper of the thread that constructs the service.
	 */
	final Messenger mMessenger = new Messenger(new SoundHandler());

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onStart(Intent intent, int startid) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		mSoundManager.stopSound();
		mSoundManager.clearSound();
		mSoundManager.releaseSound();
		isRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		mSoundManager = new SoundManager(getBaseContext());
		isRunning = true;
	}

	public static class SoundHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				break;
			case MSG_UNREGISTER_CLIENT:
				break;
			case MSG_SET_INT_VALUE:
				// Plays whatever the ringer mode is, unlike MSG_PLAY_SOUND.
				mSoundManager.playLoopedSound(1);
				break;
			case MSG_PLAY_SOUND:
				int mode = mSoundManager.mAudioManager.getRingerMode();
				// In silent or vibrate mode the request is dropped without playing.
				if (mode == AudioManager.RINGER_MODE_NORMAL)
					mSoundManager.playLoopedSound(1);
				break;
			case MSG_STOP_SOUND:
				mSoundManager.stopSound();
				break;
			default:
				// MSG_SET_STRING_VALUE and unknown codes end up here, while register and
				// unregister are simply ignored.
				super.handleMessage(msg);
			}
		}
	}
}
