// Stand-in for the AndEngine GLES1 engine: modifier adding total changes to two values over its duration, no rendering.
package org.anddev.andengine.util.modifier;

public abstract class BaseDoubleValueChangeModifier<T> extends BaseSingleValueChangeModifier<T> {
	protected final float mValueChangeB;
	private float mValueAppliedA;
	private float mValueAppliedB;

	public BaseDoubleValueChangeModifier(final float pDuration, final float pValueChangeA, final float pValueChangeB, final IModifierListener<T> pModifierListener) {
		super(pDuration, pValueChangeA, pModifierListener);
		mValueChangeB = pValueChangeB;
	}

	protected BaseDoubleValueChangeModifier(final BaseDoubleValueChangeModifier<T> pModifier) {
		super(pModifier);
		mValueChangeB = pModifier.mValueChangeB;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final T pItem) {
		final float shareA = nextShare(mValueChange, mValueAppliedA);
		final float shareB = nextShare(mValueChangeB, mValueAppliedB);
		mValueAppliedA += shareA;
		mValueAppliedB += shareB;
		onChangeValues(pSecondsElapsed, pItem, shareA, shareB);
	}

	@Override
	public void reset() {
		super.reset();
		mValueAppliedA = 0;
		mValueAppliedB = 0;
	}

	/**
	 * Empty in this stub, which calls onChangeValues from onManagedUpdate; AndEngine's class
	 * forwards this call to onChangeValues with the second value's share.
	 */
	@Override
	protected void onChangeValue(final float pSecondsElapsed, final T pItem, final float pValue) {
	}

	protected abstract void onChangeValues(float pSecondsElapsed, T pItem, float pValueA, float pValueB);
}
