// Stand-in for the AndEngine GLES1 engine: ease function EaseQuadOut, no rendering.
package org.anddev.andengine.util.modifier.ease;

public class EaseQuadOut implements IEaseFunction {
	private static EaseQuadOut INSTANCE;

	public static EaseQuadOut getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseQuadOut();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		if (pDuration <= 0 || pSecondsElapsed >= pDuration) {
			return 1;
		}
		final float t = pSecondsElapsed / pDuration;
		return t * (2 - t);
	}
}
