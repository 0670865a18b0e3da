// Stand-in for the AndEngine GLES1 engine: common modifier base (state and listeners), no rendering.
package org.anddev.andengine.util.modifier;

import java.util.ArrayList;

public abstract class BaseModifier<T> implements IModifier<T> {
	protected boolean mFinished;
	protected boolean mStarted;
	private boolean mRemoveWhenFinished = true;
	private final ArrayList<IModifierListener<T>> mModifierListeners = new ArrayList<IModifierListener<T>>();

	public BaseModifier() {
	}

	public BaseModifier(final IModifierListener<T> pModifierListener) {
		if (pModifierListener != null) {
			mModifierListeners.add(pModifierListener);
		}
	}

	/** Copies the state shared by all modifiers (not the listeners). */
	protected BaseModifier(final BaseModifier<T> pBaseModifier) {
		mRemoveWhenFinished = pBaseModifier.mRemoveWhenFinished;
	}

	@Override
	public boolean isFinished() {
		return mFinished;
	}

	@Override
	public boolean isRemoveWhenFinished() {
		return mRemoveWhenFinished;
	}

	@Override
	public void setRemoveWhenFinished(final boolean pRemoveWhenFinished) {
		mRemoveWhenFinished = pRemoveWhenFinished;
	}

	@Override
	public void addModifierListener(final IModifierListener<T> pModifierListener) {
		if (pModifierListener != null) {
			synchronized (mModifierListeners) {
				mModifierListeners.add(pModifierListener);
			}
		}
	}

	@Override
	public boolean removeModifierListener(final IModifierListener<T> pModifierListener) {
		synchronized (mModifierListeners) {
			return mModifierListeners.remove(pModifierListener);
		}
	}

	@Override
	public void reset() {
		mFinished = false;
		mStarted = false;
	}

	@Override
	public abstract IModifier<T> deepCopy() throws DeepCopyNotSupportedException;

	private ArrayList<IModifierListener<T>> copyListeners() {
		synchronized (mModifierListeners) {
			return new ArrayList<IModifierListener<T>>(mModifierListeners);
		}
	}

	protected void onModifierStarted(final T pItem) {
		for (final IModifierListener<T> listener : copyListeners()) {
			listener.onModifierStarted(this, pItem);
		}
	}

	protected void onModifierFinished(final T pItem) {
		for (final IModifierListener<T> listener : copyListeners()) {
			listener.onModifierFinished(this, pItem);
		}
	}
}
