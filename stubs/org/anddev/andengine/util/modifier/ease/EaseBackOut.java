// Stand-in for the AndEngine GLES1 engine: ease function EaseBackOut, no rendering.
package org.anddev.andengine.util.modifier.ease;

public class EaseBackOut implements IEaseFunction {
	private static EaseBackOut INSTANCE;

	public static EaseBackOut getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseBackOut();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Stub returns 1 here; AndEngine divides by duration unchecked.
		if (pDuration <= 0 || pSecondsElapsed >= pDuration) {
			return 1;
		}
		final float t = pSecondsElapsed / pDuration;
		final float s = 1.70158f;
		final float u = t - 1;
		return u * u * ((s + 1) * u + s) + 1;
	}
}
