// Stand-in for the AndEngine GLES1 engine: modifier contract, no rendering.
package org.anddev.andengine.util.modifier;

public interface IModifier<T> {
	/** Advances by up to pSecondsElapsed and returns the seconds actually used. */
	float onUpdate(float pSecondsElapsed, T pItem);

	void reset();

	boolean isFinished();

	boolean isRemoveWhenFinished();

	void setRemoveWhenFinished(boolean pRemoveWhenFinished);

	float getDuration();

	float getSecondsElapsed();

	void addModifierListener(IModifierListener<T> pModifierListener);

	boolean removeModifierListener(IModifierListener<T> pModifierListener);

	IModifier<T> deepCopy() throws DeepCopyNotSupportedException;

	public static interface IModifierListener<T> {
		void onModifierStarted(IModifier<T> pModifier, T pItem);

		void onModifierFinished(IModifier<T> pModifier, T pItem);
	}

	public static class DeepCopyNotSupportedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
