// Stand-in for the AndEngine GLES1 engine: modifier that runs for a fixed duration, no rendering.
package org.anddev.andengine.util.modifier;

public abstract class BaseDurationModifier<T> extends BaseModifier<T> {
	protected final float mDuration;
	protected float mSecondsElapsed;

	public BaseDurationModifier(final float pDuration) {
		this(pDuration, null);
	}

	public BaseDurationModifier(final float pDuration, final IModifierListener<T> pModifierListener) {
		super(pModifierListener);
		mDuration = Math.max(0, pDuration);
	}

	protected BaseDurationModifier(final BaseDurationModifier<T> pBaseDurationModifier) {
		super(pBaseDurationModifier);
		mDuration = pBaseDurationModifier.mDuration;
	}

	@Override
	public float getDuration() {
		return mDuration;
	}

	@Override
	public float getSecondsElapsed() {
		return mSecondsElapsed;
	}

	/** Returns the progress in [0,1]; a zero duration counts as done. */
	protected float getPercentageDone() {
		return mDuration <= 0 ? 1 : Math.min(1, mSecondsElapsed / mDuration);
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final T pItem) {
		if (mFinished) {
			return 0;
		}
		if (!mStarted) {
			mStarted = true;
			onManagedInitialize(pItem);
			onModifierStarted(pItem);
			if (mFinished) {
				return 0;
			}
		}
		final float used = Math.max(0, Math.min(pSecondsElapsed, mDuration - mSecondsElapsed));
		mSecondsElapsed += used;
		onManagedUpdate(used, pItem);
		if (!mFinished && mSecondsElapsed >= mDuration) {
			mFinished = true;
			onModifierFinished(pItem);
		}
		return used;
	}

	@Override
	public void reset() {
		super.reset();
		mSecondsElapsed = 0;
	}

	/** Called once, on the first update, before the started listeners. */
	protected void onManagedInitialize(final T pItem) {
	}

	/** pSecondsElapsed is the part of this tick used by the modifier; getSecondsElapsed() already includes it. */
	protected abstract void onManagedUpdate(float pSecondsElapsed, T pItem);
}
