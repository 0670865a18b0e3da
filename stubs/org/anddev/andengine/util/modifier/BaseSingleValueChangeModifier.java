// Stand-in for the AndEngine GLES1 engine: modifier adding a total change to one value over its duration, no rendering.
package org.anddev.andengine.util.modifier;

public abstract class BaseSingleValueChangeModifier<T> extends BaseDurationModifier<T> {
	protected final float mValueChange;
	private float mValueApplied;

	public BaseSingleValueChangeModifier(final float pDuration, final float pValueChange, final IModifierListener<T> pModifierListener) {
		super(pDuration, pModifierListener);
		mValueChange = pValueChange;
	}

	protected BaseSingleValueChangeModifier(final BaseSingleValueChangeModifier<T> pModifier) {
		super(pModifier);
		mValueChange = pModifier.mValueChange;
	}

	/** This tick's share of the total; the last tick gets the remainder, so the shares sum exactly. */
	protected float nextShare(final float pTotal, final float pApplied) {
		if (mSecondsElapsed >= mDuration) {
			return pTotal - pApplied;
		}
		return pTotal * mSecondsElapsed / mDuration - pApplied;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final T pItem) {
		final float share = nextShare(mValueChange, mValueApplied);
		mValueApplied += share;
		onChangeValue(pSecondsElapsed, pItem, share);
	}

	@Override
	public void reset() {
		super.reset();
		mValueApplied = 0;
	}

	protected abstract void onChangeValue(float pSecondsElapsed, T pItem, float pValue);
}
