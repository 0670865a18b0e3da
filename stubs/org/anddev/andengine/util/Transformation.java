// Stand-in for the AndEngine GLES1 engine: 2D affine transformation, no rendering.
package org.anddev.andengine.util;

/**
 * x' = a * x + c * y + tx, y' = b * x + d * y + ty. "post" operations apply after the current ones.
 */
public class Transformation {
	private float a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;

	public Transformation setToIdentity() {
		a = 1; b = 0; c = 0; d = 1; tx = 0; ty = 0;
		return this;
	}

	public Transformation setTo(final Transformation t) {
		a = t.a; b = t.b; c = t.c; d = t.d; tx = t.tx; ty = t.ty;
		return this;
	}

	/** Applies t after this transformation. */
	public Transformation postConcat(final Transformation t) {
		return postConcat(t.a, t.b, t.c, t.d, t.tx, t.ty);
	}

	private Transformation postConcat(final float a2, final float b2, final float c2, final float d2, final float tx2, final float ty2) {
		final float na = a2 * a + c2 * b;
		final float nb = b2 * a + d2 * b;
		final float nc = a2 * c + c2 * d;
		final float nd = b2 * c + d2 * d;
		final float ntx = a2 * tx + c2 * ty + tx2;
		final float nty = b2 * tx + d2 * ty + ty2;
		a = na; b = nb; c = nc; d = nd; tx = ntx; ty = nty;
		return this;
	}

	public Transformation postTranslate(final float pX, final float pY) {
		tx += pX;
		ty += pY;
		return this;
	}

	public Transformation postScale(final float pScaleX, final float pScaleY) {
		return postConcat(pScaleX, 0, 0, pScaleY, 0, 0);
	}

	/** Rotation in degrees, clockwise on a y-down screen. */
	public Transformation postRotate(final float pDegrees) {
		final double rad = Math.toRadians(pDegrees);
		final float cos = (float) Math.cos(rad);
		final float sin = (float) Math.sin(rad);
		return postConcat(cos, sin, -sin, cos, 0, 0);
	}

	/** Turns this into its inverse (NaN entries when it cannot be inverted, e.g. scale 0). */
	public Transformation invert() {
		final float det = a * d - b * c;
		final float ia = d / det;
		final float ib = -b / det;
		final float ic = -c / det;
		final float id = a / det;
		final float itx = -(ia * tx + ic * ty);
		final float ity = -(ib * tx + id * ty);
		a = ia; b = ib; c = ic; d = id; tx = itx; ty = ity;
		return this;
	}

	/** Transforms the (x, y) pairs of the array in place. */
	public void transform(final float[] pVertices) {
		for (int i = 0; i + 1 < pVertices.length; i += 2) {
			final float x = pVertices[i];
			final float y = pVertices[i + 1];
			pVertices[i] = a * x + c * y + tx;
			pVertices[i + 1] = b * x + d * y + ty;
		}
	}
}
