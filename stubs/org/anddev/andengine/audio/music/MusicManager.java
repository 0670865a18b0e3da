// Stand-in for the AndEngine GLES1 engine: master volume for music, no rendering.
package org.anddev.andengine.audio.music;

public class MusicManager {
	private float mMasterVolume = 1.0f;

	public float getMasterVolume() {
		return mMasterVolume;
	}

	public void setMasterVolume(final float pMasterVolume) {
		mMasterVolume = pMasterVolume;
	}
}
