// Stand-in for the AndEngine GLES1 engine: modifier moving two values from start to end, no rendering.
package org.anddev.andengine.util.modifier;

import org.anddev.andengine.util.modifier.ease.IEaseFunction;

public abstract class BaseDoubleValueSpanModifier<T> extends BaseSingleValueSpanModifier<T> {
	protected final float mFromValueB;
	protected final float mValueSpanB;

	public BaseDoubleValueSpanModifier(final float pDuration, final float pFromValueA, final float pToValueA, final float pFromValueB, final float pToValueB, final IModifierListener<T> pModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValueA, pToValueA, pModifierListener, pEaseFunction);
		mFromValueB = pFromValueB;
		mValueSpanB = pToValueB - pFromValueB;
	}

	protected BaseDoubleValueSpanModifier(final BaseDoubleValueSpanModifier<T> pModifier) {
		super(pModifier);
		mFromValueB = pModifier.mFromValueB;
		mValueSpanB = pModifier.mValueSpanB;
	}

	@Override
	protected void onManagedInitialize(final T pItem) {
		onSetInitialValues(pItem, mFromValue, mFromValueB);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final T pItem) {
		final float eased = getEasedPercentage();
		onSetValues(pItem, getPercentageDone(), mFromValue + mValueSpan * eased, mFromValueB + mValueSpanB * eased);
	}

	/**
	 * Empty here; this stub sets both values in onManagedInitialize and onManagedUpdate.
	 * AndEngine's class forwards these single-value calls to onSetInitialValues and onSetValues.
	 */
	@Override
	protected void onSetInitialValue(final T pItem, final float pValue) {
	}

	@Override
	protected void onSetValue(final T pItem, final float pPercentageDone, final float pValue) {
	}

	protected abstract void onSetInitialValues(T pItem, float pValueA, float pValueB);

	protected abstract void onSetValues(T pItem, float pPercentageDone, float pValueA, float pValueB);
}
