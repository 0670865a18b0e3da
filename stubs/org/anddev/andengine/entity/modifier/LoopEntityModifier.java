// Stand-in for the AndEngine GLES1 engine: modifier repeating its child (forever by default), no rendering.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseModifier;

public class LoopEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
	public static final int LOOP_CONTINUOUS = -1;

	private final IEntityModifier mModifier;
	private final int mLoopCount;
	private int mLoop;
	private float mSecondsElapsed;

	public LoopEntityModifier(final IEntityModifier pModifier) {
		this(pModifier, LOOP_CONTINUOUS);
	}

	public LoopEntityModifier(final IEntityModifier pModifier, final int pLoopCount) {
		this(pModifier, pLoopCount, null);
	}

	public LoopEntityModifier(final IEntityModifier pModifier, final int pLoopCount, final IEntityModifierListener pEntityModifierListener) {
		super(pEntityModifierListener);
		mModifier = pModifier;
		mLoopCount = pLoopCount;
	}

	protected LoopEntityModifier(final LoopEntityModifier pModifier) {
		super(pModifier);
		mModifier = pModifier.mModifier.deepCopy();
		mLoopCount = pModifier.mLoopCount;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		if (mFinished) {
			return 0;
		}
		if (!mStarted) {
			mStarted = true;
			onModifierStarted(pEntity);
		}
		float remaining = pSecondsElapsed;
		while (!mFinished) {
			final float used = mModifier.onUpdate(remaining, pEntity);
			remaining -= used;
			if (!mModifier.isFinished()) {
				break;
			}
			mLoop++;
			if (mLoopCount >= 0 && mLoop >= mLoopCount) {
				mFinished = true;
				break;
			}
			mModifier.reset();
			if (remaining <= 0 || used <= 0) {
				break;
			}
		}
		final float used = pSecondsElapsed - Math.max(0, remaining);
		mSecondsElapsed += used;
		if (mFinished) {
			onModifierFinished(pEntity);
		}
		return mLoopCount < 0 ? pSecondsElapsed : used;
	}

	@Override
	public void reset() {
		super.reset();
		mLoop = 0;
		mSecondsElapsed = 0;
		mModifier.reset();
	}

	@Override
	public float getDuration() {
		return mLoopCount < 0 ? Float.POSITIVE_INFINITY : mModifier.getDuration() * mLoopCount;
	}

	@Override
	public float getSecondsElapsed() {
		return mSecondsElapsed;
	}

	@Override
	public LoopEntityModifier deepCopy() {
		return new LoopEntityModifier(this);
	}
}
