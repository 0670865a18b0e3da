// Stand-in for the AndEngine GLES1 engine: modifier running its children one after another, no rendering.
package org.anddev.andengine.entity.modifier;

import java.util.ArrayList;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseModifier;

public class SequenceEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
	private final IEntityModifier[] mModifiers;
	private int mCurrentIndex;
	private float mSecondsElapsed;

	public SequenceEntityModifier(final IEntityModifier... pModifiers) {
		this(null, pModifiers);
	}

	public SequenceEntityModifier(final IEntityModifierListener pEntityModifierListener, final IEntityModifier... pModifiers) {
		super(pEntityModifierListener);
		// Unlike AndEngine's SequenceModifier, which throws IllegalArgumentException when given no
		// modifiers, this stub accepts an empty list. The first onUpdate then ends the sequence at
		// once and reports zero seconds used.
		mModifiers = pModifiers;
	}

	protected SequenceEntityModifier(final SequenceEntityModifier pModifier) {
		super(pModifier);
		final ArrayList<IEntityModifier> copies = new ArrayList<IEntityModifier>();
		for (final IEntityModifier modifier : pModifier.mModifiers) {
			final IEntityModifier copy = modifier.deepCopy();
			if (copy != null) {
				copies.add(copy);
			}
		}
		mModifiers = copies.toArray(new IEntityModifier[copies.size()]);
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
		while (!mFinished && mCurrentIndex < mModifiers.length) {
			final IEntityModifier current = mModifiers[mCurrentIndex];
			remaining -= current.onUpdate(remaining, pEntity);
			if (!current.isFinished()) {
				break;
			}
			mCurrentIndex++;
			if (remaining <= 0 && mCurrentIndex < mModifiers.length && mModifiers[mCurrentIndex].getDuration() > 0) {
				break;
			}
		}
		final float used = pSecondsElapsed - Math.max(0, remaining);
		mSecondsElapsed += used;
		if (!mFinished && mCurrentIndex >= mModifiers.length) {
			mFinished = true;
			onModifierFinished(pEntity);
		}
		return used;
	}

	@Override
	public void reset() {
		super.reset();
		mCurrentIndex = 0;
		mSecondsElapsed = 0;
		for (final IEntityModifier modifier : mModifiers) {
			modifier.reset();
		}
	}

	@Override
	public float getDuration() {
		float duration = 0;
		for (final IEntityModifier modifier : mModifiers) {
			duration += modifier.getDuration();
		}
		return duration;
	}

	@Override
	public float getSecondsElapsed() {
		return mSecondsElapsed;
	}

	@Override
	public SequenceEntityModifier deepCopy() {
		return new SequenceEntityModifier(this);
	}
}
