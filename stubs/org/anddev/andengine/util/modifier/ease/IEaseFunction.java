// Stand-in for the AndEngine GLES1 engine: ease function contract, no rendering.
package org.anddev.andengine.util.modifier.ease;

public interface IEaseFunction {
	/** Linear. */
	public static final IEaseFunction DEFAULT = new IEaseFunction() {
		@Override
		public float getPercentage(final float pSecondsElapsed, final float pDuration) {
			return pDuration <= 0 ? 1 : pSecondsElapsed / pDuration;
		}
	};

	/** Maps elapsed time to eased progress; 0 at the start, 1 at the end. */
	float getPercentage(float pSecondsElapsed, float pDuration);
}
