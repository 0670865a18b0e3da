// Stand-in for the AndEngine GLES1 engine: ease function EaseElasticOut, no rendering.
package org.anddev.andengine.util.modifier.ease;

public class EaseElasticOut implements IEaseFunction {
	private static EaseElasticOut INSTANCE;

	public static EaseElasticOut getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseElasticOut();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		if (pDuration <= 0 || pSecondsElapsed >= pDuration) {
			return 1;
		}
		final float t = pSecondsElapsed / pDuration;
		if (t <= 0) {
			return 0;
		}
		final float p = 0.3f;
		return (float) (Math.pow(2, -10 * t) * Math.sin((t - p / 4) * (2 * Math.PI) / p) + 1);
	}
}
