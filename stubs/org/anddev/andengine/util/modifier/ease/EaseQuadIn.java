// Stand-in for the AndEngine GLES1 engine: ease function EaseQuadIn, no rendering.
package org.anddev.andengine.util.modifier.ease;

public class EaseQuadIn implements IEaseFunction {
	private static EaseQuadIn INSTANCE;

	public static EaseQuadIn getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseQuadIn();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		if (pDuration <= 0 || pSecondsElapsed >= pDuration) {
			return 1;
		}
		final float t = pSecondsElapsed / pDuration;
		return t * t;
	}
}
