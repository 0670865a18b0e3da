// Stand-in for the AndEngine GLES1 engine: ease function EaseBounceOut, no rendering.
package org.anddev.andengine.util.modifier.ease;

public class EaseBounceOut implements IEaseFunction {
	private static EaseBounceOut INSTANCE;

	public static EaseBounceOut getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseBounceOut();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Zero duration or time past the end gives 1 here; AndEngine divides unchecked.
		if (pDuration <= 0 || pSecondsElapsed >= pDuration) {
			return 1;
		}
		final float t = pSecondsElapsed / pDuration;
		if (t < 1 / 2.75f) {
			return 7.5625f * t * t;
		} else if (t < 2 / 2.75f) {
			final float u = t - 1.5f / 2.75f;
			return 7.5625f * u * u + 0.75f;
		} else if (t < 2.5f / 2.75f) {
			final float u = t - 2.25f / 2.75f;
			return 7.5625f * u * u + 0.9375f;
		}
		final float u = t - 2.625f / 2.75f;
		return 7.5625f * u * u + 0.984375f;
	}
}
