// Stand-in for the AndEngine GLES1 engine: modifier moving one value from a start to an end, no rendering.
package org.anddev.andengine.util.modifier;

import org.anddev.andengine.util.modifier.ease.IEaseFunction;

public abstract class BaseSingleValueSpanModifier<T> extends BaseDurationModifier<T> {
	protected final float mFromValue;
	protected final float mValueSpan;
	protected final IEaseFunction mEaseFunction;

	public BaseSingleValueSpanModifier(final float pDuration, final float pFromValue, final float pToValue, final IModifierListener<T> pModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pModifierListener);
		mFromValue = pFromValue;
		mValueSpan = pToValue - pFromValue;
		mEaseFunction = pEaseFunction == null ? IEaseFunction.DEFAULT : pEaseFunction;
	}

	protected BaseSingleValueSpanModifier(final BaseSingleValueSpanModifier<T> pModifier) {
		super(pModifier);
		mFromValue = pModifier.mFromValue;
		mValueSpan = pModifier.mValueSpan;
		mEaseFunction = pModifier.mEaseFunction;
	}

	protected float getEasedPercentage() {
		// Here zero duration gives 1 and elapsed time is capped at the duration; AndEngine passes
		// raw elapsed time and duration to the ease function.
		return mDuration <= 0 ? 1 : mEaseFunction.getPercentage(Math.min(mSecondsElapsed, mDuration), mDuration);
	}

	@Override
	protected void onManagedInitialize(final T pItem) {
		onSetInitialValue(pItem, mFromValue);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final T pItem) {
		onSetValue(pItem, getPercentageDone(), mFromValue + mValueSpan * getEasedPercentage());
	}

	protected abstract void onSetInitialValue(T pItem, float pValue);

	protected abstract void onSetValue(T pItem, float pPercentageDone, float pValue);
}
