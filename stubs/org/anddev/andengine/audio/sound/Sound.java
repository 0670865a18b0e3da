// Stand-in for the AndEngine GLES1 engine: a short sound played through the SoundPool, no rendering.
package org.anddev.andengine.audio.sound;

import android.media.SoundPool;

public class Sound {
	private final SoundManager mSoundManager;
	private final int mSoundID;
	private int mStreamID;
	private float mVolume = 1.0f;
	private int mLoopCount;
	private float mRate = 1.0f;

	/** pSoundID is the SoundPool id, 0 if the sound could not be loaded (it then plays silently). */
	public Sound(final SoundManager pSoundManager, final int pSoundID) {
		mSoundManager = pSoundManager;
		mSoundID = pSoundID;
	}

	public int getSoundID() {
		return mSoundID;
	}

	public synchronized void play() {
		final SoundPool pool = mSoundManager.getSoundPool();
		if (pool != null && mSoundID != 0) {
			final float volume = mVolume * mSoundManager.getMasterVolume();
			mStreamID = pool.play(mSoundID, volume, volume, 1, mLoopCount, mRate);
		}
	}

	public synchronized void stop() {
		final SoundPool pool = mSoundManager.getSoundPool();
		if (pool != null && mStreamID != 0) {
			pool.stop(mStreamID);
		}
		mStreamID = 0;
	}

	public float getVolume() {
		return mVolume;
	}

	public synchronized void setVolume(final float pVolume) {
		mVolume = pVolume;
		final SoundPool pool = mSoundManager.getSoundPool();
		if (pool != null && mStreamID != 0) {
			final float volume = mVolume * mSoundManager.getMasterVolume();
			pool.setVolume(mStreamID, volume, volume);
		}
	}

	public void setLoopCount(final int pLoopCount) {
		mLoopCount = pLoopCount;
	}

	public void setRate(final float pRate) {
		mRate = pRate;
	}
}
