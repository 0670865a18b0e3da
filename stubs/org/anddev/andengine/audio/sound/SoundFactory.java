// Stand-in for the AndEngine GLES1 engine: loads sounds from assets into the SoundPool, no rendering.
package org.anddev.andengine.audio.sound;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.util.Log;

public class SoundFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = pAssetBasePath == null ? "" : pAssetBasePath;
	}

	public static String getAssetBasePath() {
		return sAssetBasePath;
	}

	/** A missing asset throws IOException; an asset the SoundPool cannot take gives a silent Sound. */
	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		final String path = sAssetBasePath + pAssetPath;
		final InputStream in = pContext.getAssets().open(path);
		in.close();
		int soundID = 0;
		final SoundPool pool = pSoundManager.getSoundPool();
		if (pool != null) {
			try {
				final AssetFileDescriptor afd = pContext.getAssets().openFd(path);
				try {
					soundID = pool.load(afd, 1);
				} finally {
					afd.close();
				}
			} catch (final IOException | RuntimeException e) {
				Log.w("AndEngine", "Sound not loaded into the SoundPool: " + path, e);
			}
		}
		return new Sound(pSoundManager, soundID);
	}
}
