// Stand-in for the AndEngine GLES1 engine: modifier moving three values from start to end, no rendering.
package org.anddev.andengine.util.modifier;

import org.anddev.andengine.util.modifier.ease.IEaseFunction;

public abstract class BaseTripleValueSpanModifier<T> extends BaseDoubleValueSpanModifier<T> {
	protected final float mFromValueC;
	protected final float mValueSpanC;

	public BaseTripleValueSpanModifier(final float pDuration, final float pFromValueA, final float pToValueA, final float pFromValueB, final float pToValueB, final float pFromValueC, final float pToValueC, final IModifierListener<T> pModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValueA, pToValueA, pFromValueB, pToValueB, pModifierListener, pEaseFunction);
		mFromValueC = pFromValueC;
		mValueSpanC = pToValueC - pFromValueC;
	}

	protected BaseTripleValueSpanModifier(final BaseTripleValueSpanModifier<T> pModifier) {
		super(pModifier);
		mFromValueC = pModifier.mFromValueC;
		mValueSpanC = pModifier.mValueSpanC;
	}

	@Override
	protected void onManagedInitialize(final T pItem) {
		onSetInitialValues(pItem, mFromValue, mFromValueB, mFromValueC);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final T pItem) {
		final float eased = getEasedPercentage();
		onSetValues(pItem, getPercentageDone(), mFromValue + mValueSpan * eased, mFromValueB + mValueSpanB * eased, mFromValueC + mValueSpanC * eased);
	}

	@Override
	protected void onSetInitialValues(final T pItem, final float pValueA, final float pValueB) {
	}

	@Override
	protected void onSetValues(final T pItem, final float pPercentageDone, final float pValueA, final float pValueB) {
	}

	protected abstract void onSetInitialValues(T pItem, float pValueA, float pValueB, float pValueC);

	protected abstract void onSetValues(T pItem, float pPercentageDone, float pValueA, float pValueB, float pValueC);
}
