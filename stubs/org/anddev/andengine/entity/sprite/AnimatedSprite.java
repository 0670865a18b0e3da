// Stand-in for the AndEngine GLES1 engine: tiled sprite that steps through tiles over time, no rendering.
package org.anddev.andengine.entity.sprite;

import java.util.Arrays;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

/**
 * loopCount: -1 loops forever, 0 plays once, n plays n + 1 times; the listener is told when a
 * finite animation ends (the last frame stays shown).
 */
public class AnimatedSprite extends TiledSprite {
	public static final int LOOP_CONTINUOUS = -1;

	private boolean mAnimationRunning;
	private long[] mFrameDurations;
	private int[] mFrames;
	private int mLoopCount;
	private long mAnimationDuration;
	/**
	 * Progress is a float of milliseconds in this stub, whereas AndEngine's AnimatedSprite counts
	 * whole nanoseconds in a long.
	 */
	private float mAnimationProgressMs;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTiledTextureRegion);
	}

	public AnimatedSprite(final float pX, final float pY, final float pTileWidth, final float pTileHeight, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTileWidth, pTileHeight, pTiledTextureRegion);
	}

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion, final RectangleVertexBuffer pRectangleVertexBuffer) {
		super(pX, pY, pTiledTextureRegion, pRectangleVertexBuffer);
	}

	public AnimatedSprite(final float pX, final float pY, final float pTileWidth, final float pTileHeight, final TiledTextureRegion pTiledTextureRegion, final RectangleVertexBuffer pRectangleVertexBuffer) {
		super(pX, pY, pTileWidth, pTileHeight, pTiledTextureRegion, pRectangleVertexBuffer);
	}

	public boolean isAnimationRunning() {
		return mAnimationRunning;
	}

	public AnimatedSprite animate(final long pFrameDurationEach) {
		return animate(pFrameDurationEach, true);
	}

	public AnimatedSprite animate(final long pFrameDurationEach, final boolean pLoop) {
		return animate(pFrameDurationEach, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	public AnimatedSprite animate(final long pFrameDurationEach, final boolean pLoop, final IAnimationListener pListener) {
		return animate(pFrameDurationEach, pLoop ? LOOP_CONTINUOUS : 0, pListener);
	}

	public AnimatedSprite animate(final long pFrameDurationEach, final int pLoopCount, final IAnimationListener pListener) {
		final long[] durations = new long[getTextureRegion().getTileCount()];
		Arrays.fill(durations, pFrameDurationEach);
		return animate(durations, 0, durations.length - 1, pLoopCount, pListener);
	}

	public AnimatedSprite animate(final long[] pFrameDurations) {
		return animate(pFrameDurations, 0, pFrameDurations.length - 1, true);
	}

	public AnimatedSprite animate(final long[] pFrameDurations, final boolean pLoop) {
		return animate(pFrameDurations, 0, pFrameDurations.length - 1, pLoop);
	}

	public AnimatedSprite animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final boolean pLoop) {
		return animate(pFrameDurations, pFirstTileIndex, pLastTileIndex, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	public AnimatedSprite animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final int pLoopCount, final IAnimationListener pListener) {
		final int[] frames = new int[pLastTileIndex - pFirstTileIndex + 1];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = pFirstTileIndex + i;
		}
		return animate(pFrameDurations, frames, pLoopCount, pListener);
	}

	public AnimatedSprite animate(final long[] pFrameDurations, final int[] pFrames, final int pLoopCount) {
		return animate(pFrameDurations, pFrames, pLoopCount, null);
	}

	public AnimatedSprite animate(final long[] pFrameDurations, final int[] pFrames, final int pLoopCount, final IAnimationListener pListener) {
		if (pFrameDurations.length != pFrames.length) {
			throw new IllegalArgumentException("pFrameDurations must have the same length as pFrames.");
		}
		long total = 0;
		for (final long duration : pFrameDurations) {
			total += duration;
		}
		mFrameDurations = pFrameDurations.clone();
		mFrames = pFrames.clone();
		mLoopCount = pLoopCount;
		mAnimationDuration = total;
		mAnimationProgressMs = 0;
		mAnimationListener = pListener;
		mAnimationRunning = mFrames.length > 0;
		if (mAnimationRunning) {
			setCurrentTileIndex(mFrames[0]);
		}
		return this;
	}

	public void stopAnimation() {
		mAnimationRunning = false;
	}

	public void stopAnimation(final int pTileIndex) {
		mAnimationRunning = false;
		setCurrentTileIndex(pTileIndex);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (mAnimationRunning) {
			mAnimationProgressMs += pSecondsElapsed * 1000;
			final boolean loops = mLoopCount < 0;
			if (!loops && (mAnimationDuration <= 0 || mAnimationProgressMs >= mAnimationDuration * (mLoopCount + 1L))) {
				mAnimationRunning = false;
				setCurrentTileIndex(mFrames[mFrames.length - 1]);
				if (mAnimationListener != null) {
					mAnimationListener.onAnimationEnd(this);
				}
				return;
			}
			if (mAnimationDuration <= 0) {
				return;
			}
			long inCycle = ((long) mAnimationProgressMs) % mAnimationDuration;
			int frame = 0;
			while (frame < mFrames.length - 1 && inCycle >= mFrameDurations[frame]) {
				inCycle -= mFrameDurations[frame];
				frame++;
			}
			setCurrentTileIndex(mFrames[frame]);
		}
	}

	public static interface IAnimationListener {
		void onAnimationEnd(AnimatedSprite pAnimatedSprite);
	}
}
