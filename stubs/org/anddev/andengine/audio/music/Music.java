// Stand-in for the AndEngine GLES1 engine: a music track on a MediaPlayer, with its play/pause state tracked here, no rendering.
package org.anddev.andengine.audio.music;

import android.media.MediaPlayer;

public class Music {
	private final MusicManager mMusicManager;
	private final MediaPlayer mMediaPlayer;
	private boolean mPlaying;
	private boolean mLooping;
	private float mVolume = 1.0f;

	/** pMediaPlayer may be null (the platform could not prepare it): the state is then tracked only. */
	public Music(final MusicManager pMusicManager, final MediaPlayer pMediaPlayer) {
		mMusicManager = pMusicManager;
		mMediaPlayer = pMediaPlayer;
		if (pMediaPlayer != null) {
			pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(final MediaPlayer pMediaPlayer) {
					synchronized (Music.this) {
						if (!mLooping) {
							mPlaying = false;
						}
					}
				}
			});
		}
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * Gives the flag tracked here, not the MediaPlayer's own state as AndEngine's Music does, so
	 * it is true even after a start that failed.
	 */
	public synchronized boolean isPlaying() {
		return mPlaying;
	}

	public synchronized void play() {
		mPlaying = true;
		if (mMediaPlayer != null) {
			// Unlike AndEngine, which lets MediaPlayer's IllegalStateException through, this stub
			// swallows it.
			try {
				mMediaPlayer.start();
			} catch (final IllegalStateException e) {
				// state kept here
			}
		}
	}

	public synchronized void pause() {
		mPlaying = false;
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.pause();
			} catch (final IllegalStateException e) {
				// state kept here
			}
		}
	}

	public synchronized void stop() {
		mPlaying = false;
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (final IllegalStateException e) {
				// state kept here
			}
		}
	}

	public synchronized void resume() {
		play();
	}

	public synchronized void seekTo(final int pMilliseconds) {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.seekTo(pMilliseconds);
			} catch (final IllegalStateException e) {
				// ignored
			}
		}
	}

	public synchronized boolean isLooping() {
		return mLooping;
	}

	public synchronized void setLooping(final boolean pLooping) {
		mLooping = pLooping;
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.setLooping(pLooping);
			} catch (final IllegalStateException e) {
				// ignored
			}
		}
	}

	public synchronized float getVolume() {
		return mVolume;
	}

	public synchronized void setVolume(final float pVolume) {
		mVolume = pVolume;
		if (mMediaPlayer != null) {
			final float volume = pVolume * mMusicManager.getMasterVolume();
			try {
				mMediaPlayer.setVolume(volume, volume);
			} catch (final IllegalStateException e) {
				// ignored
			}
		}
	}

	public synchronized void release() {
		mPlaying = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}
}
