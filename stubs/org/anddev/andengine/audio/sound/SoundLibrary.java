// Stand-in for the AndEngine GLES1 engine: sounds by id, no rendering.
package org.anddev.andengine.audio.sound;

import java.util.HashMap;

public class SoundLibrary {
	private final HashMap<Integer, Sound> mSounds = new HashMap<Integer, Sound>();

	public synchronized void put(final int pID, final Sound pSound) {
		mSounds.put(pID, pSound);
	}

	public synchronized void remove(final int pID) {
		mSounds.remove(pID);
	}

	public synchronized Sound get(final int pID) {
		return mSounds.get(pID);
	}
}
