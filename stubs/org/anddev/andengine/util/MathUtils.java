// Stand-in for the AndEngine GLES1 engine: math helpers, no rendering.
package org.anddev.andengine.util;

import java.util.Random;

public class MathUtils {
	public static final Random RANDOM = new Random();

	/** A float in [min, max). */
	public static float random(final float pMin, final float pMax) {
		return pMin + RANDOM.nextFloat() * (pMax - pMin);
	}

	/** An int in [min, max], both ends included. */
	public static int random(final int pMin, final int pMax) {
		return pMin + RANDOM.nextInt(pMax - pMin + 1);
	}

	public static int randomSign() {
		return RANDOM.nextBoolean() ? 1 : -1;
	}

	public static float distance(final float pX1, final float pY1, final float pX2, final float pY2) {
		final float dX = pX2 - pX1;
		final float dY = pY2 - pY1;
		return (float) Math.sqrt(dX * dX + dY * dY);
	}

	public static float degToRad(final float pDegrees) {
		return (float) Math.toRadians(pDegrees);
	}
}
