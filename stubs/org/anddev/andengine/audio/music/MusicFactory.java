// Stand-in for the AndEngine GLES1 engine: loads music from assets into a MediaPlayer, no rendering.
package org.anddev.andengine.audio.music;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

public class MusicFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = pAssetBasePath == null ? "" : pAssetBasePath;
	}

	public static String getAssetBasePath() {
		return sAssetBasePath;
	}

	/** A missing asset throws IOException; an asset the MediaPlayer cannot take gives a Music that only tracks its state. */
	public static Music createMusicFromAsset(final MusicManager pMusicManager, final Context pContext, final String pAssetPath) throws IOException {
		final String path = sAssetBasePath + pAssetPath;
		final InputStream in = pContext.getAssets().open(path);
		in.close();
		MediaPlayer mediaPlayer = null;
		try {
			mediaPlayer = new MediaPlayer();
			final AssetFileDescriptor afd = pContext.getAssets().openFd(path);
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			mediaPlayer.prepare();
		} catch (final IOException | RuntimeException e) {
			Log.w("AndEngine", "Music not prepared on a MediaPlayer: " + path, e);
			if (mediaPlayer != null) {
				try {
					mediaPlayer.release();
				} catch (final RuntimeException ignored) {
					// ignored
				}
			}
			mediaPlayer = null;
		}
		return new Music(pMusicManager, mediaPlayer);
	}
}
