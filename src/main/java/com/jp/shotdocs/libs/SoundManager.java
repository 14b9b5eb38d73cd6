package com.jp.shotdocs.libs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;

/**
 * Maps caller indexes to SoundPool sample ids.
 */
@SuppressLint("UseSparseArrays")
public class SoundManager {
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	public AudioManager mAudioManager;
	private Context mContext;
	private int mSoundID;
	private boolean isplaying = false;

	public SoundManager(Context context){
		initSounds(context);
	}

	public void initSounds(Context context){
		mContext = context;
		// Constructor (The max number of sounds allowed to play a time)
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		addSound();
	}
	/**
	 add sound resource into sound pool
	 */
	public void addSound () {
		final AssetManager am = mContext.getAssets();
		try {
			// The asset is stored under index 1, so playSound(1) plays it. The pool keeps its own
			// copy of the descriptor.
			AssetFileDescriptor afd = am.openFd("sound_sample.ogg");
			mSoundPoolMap.put(1, mSoundPool.load(afd, 1));
			afd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Loading is asynchronous. A non-zero status reloads the asset and replaces the id under
		// index 1.
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
									   int status) {
				// reload the sample if loading failed
				if(status!= 0){
					try {
						mSoundPoolMap.put(1, mSoundPool.load(
								am.openFd("sound_sample.ogg"), 1));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		});
	}
	/**
	 add sound resource into sound pool

	 @param index - The index of the sound to be played

	 @param soundResId - The resource id of the sound to be added
	 */
	public void addSound (int index , int soundResId) {
		// Replaces the pool's single load listener, so the asset reload above no longer runs.
		mSoundID = mSoundPool.load(mContext, soundResId, 1);
		mSoundPoolMap.put(index, mSoundID);

		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
									   int status) {
			}

		});
	}
	/**
	 play a sound from the sound pool

	@param index - The index of the sound to be played
	*/
	public void playSound(int index) {
		// Sets the volume to its current value. Flags 0 show no volume UI.
		mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC,
				mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
				0);
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// index must have been added first. An unknown index yields null, which throws on
		// unboxing.
		int streamId = mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 0f);
		// play returns 0 on failure, otherwise a stream id.
		if (streamId != 0) {
			isplaying = true;
		}
	}
	/**
	 play a sound from the sound pool , with repeat count

	 @param index - The index of the sound to be played
	 */
	public void playLoopedSound(int index) {
		mAudioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC,
				mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
				0);
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// -1 loops forever.
		int streamId = mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 0f);
		if (streamId != 0) {
			isplaying = true;
		}
	}

	/**
	 stop a sound from playing
	 */
	public void stopSound()
	{
		if(isplaying){
			// autoPause pauses every active stream in the pool, not just one.
			mSoundPool.autoPause();
		} 
			isplaying = false;
	}
	/**
	 clear sound from the BOX and the ID's MAP
	 */
	public void clearSound()
	{
		// Loaded samples stay in the pool. Every index must be re-added before it can be played
		// again.
		mSoundPoolMap.clear();
		isplaying = false;
	}
	/**
	 release sound from the pool
	 */
	public void releaseSound()
	{
		// The pool cannot be used after release. initSounds builds a new one.
		mSoundPool.release();
		isplaying = false;
	}
	public boolean isPlaying(){
		return isplaying;
	}
}
