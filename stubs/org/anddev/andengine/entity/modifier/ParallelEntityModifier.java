// Stand-in for the AndEngine GLES1 engine: modifier running its children together until all have ended, no rendering.
package org.anddev.andengine.entity.modifier;

import java.util.ArrayList;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseModifier;

public class ParallelEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
	private final IEntityModifier[] mModifiers;
	private float mSecondsElapsed;

	public ParallelEntityModifier(final IEntityModifier... pModifiers) {
		this(null, pModifiers);
	}

	/**
	 * An empty array is accepted here, so the first onUpdate finds every child finished and ends
	 * the modifier at once, and getDuration gives 0. AndEngine's ParallelModifier throws
	 * IllegalArgumentException for an empty array instead.
	 */
	public ParallelEntityModifier(final IEntityModifierListener pEntityModifierListener, final IEntityModifier... pModifiers) {
		super(pEntityModifierListener);
		mModifiers = pModifiers;
	}

	protected ParallelEntityModifier(final ParallelEntityModifier pModifier) {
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
		float used = 0;
		boolean allFinished = true;
		for (final IEntityModifier modifier : mModifiers) {
			if (!modifier.isFinished()) {
				used = Math.max(used, modifier.onUpdate(pSecondsElapsed, pEntity));
			}
			if (!modifier.isFinished()) {
				allFinished = false;
			}
		}
		mSecondsElapsed += used;
		if (!mFinished && allFinished) {
			mFinished = true;
			onModifierFinished(pEntity);
		}
		return used;
	}

	@Override
	public void reset() {
		super.reset();
		mSecondsElapsed = 0;
		for (final IEntityModifier modifier : mModifiers) {
			modifier.reset();
		}
	}

	@Override
	public float getDuration() {
		float duration = 0;
		for (final IEntityModifier modifier : mModifiers) {
			duration = Math.max(duration, modifier.getDuration());
		}
		return duration;
	}

	@Override
	public float getSecondsElapsed() {
		return mSecondsElapsed;
	}

	@Override
	public ParallelEntityModifier deepCopy() {
		return new ParallelEntityModifier(this);
	}
}
