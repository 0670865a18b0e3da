// Stand-in for the AndEngine GLES1 engine: master volume and the SoundPool for sounds, no rendering.
package org.anddev.andengine.audio.sound;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class SoundManager {
	private static final int MAX_SIMULTANEOUS_STREAMS = 5;

	private SoundPool mSoundPool;
	private boolean mSoundPoolCreated;
	private float mMasterVolume = 1.0f;

	/** The pool is created on first use; null if the platform refuses it (sounds then stay silent). */
	@SuppressWarnings("deprecation")
	public synchronized SoundPool getSoundPool() {
		if (!mSoundPoolCreated) {
			mSoundPoolCreated = true;
			try {
				mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS, AudioManager.STREAM_MUSIC, 0);
			} catch (final RuntimeException e) {
				Log.w("AndEngine", "No SoundPool", e);
			}
		}
		return mSoundPool;
	}

	public float getMasterVolume() {
		return mMasterVolume;
	}

	public void setMasterVolume(final float pMasterVolume) {
		mMasterVolume = pMasterVolume;
	}

	public synchronized void release() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}
}
