// Stand-in for the AndEngine GLES1 engine: line segment from (x1, y1) to (x2, y2), no rendering.
package org.anddev.andengine.entity.primitive;

import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.vertex.VertexBuffer;

/** (x1, y1) is the entity position; the second point moves with it. */
public class Line extends Shape {
	protected float mX2;
	protected float mY2;
	private float mLineWidth;
	private final VertexBuffer mLineVertexBuffer;

	public Line(final float pX1, final float pY1, final float pX2, final float pY2) {
		this(pX1, pY1, pX2, pY2, 1);
	}

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final float pLineWidth) {
		super(pX1, pY1);
		mX2 = pX2;
		mY2 = pY2;
		mLineWidth = pLineWidth;
		mLineVertexBuffer = new VertexBuffer(4, GL11.GL_STATIC_DRAW, true);
		mRotationCenterX = (pX2 - pX1) * 0.5f;
		mRotationCenterY = (pY2 - pY1) * 0.5f;
		mScaleCenterX = mRotationCenterX;
		mScaleCenterY = mRotationCenterY;
	}

	public float getX1() { return mX; }
	public float getY1() { return mY; }
	public float getX2() { return mX2; }
	public float getY2() { return mY2; }
	public float getLineWidth() { return mLineWidth; }
	public void setLineWidth(final float pLineWidth) { mLineWidth = pLineWidth; }

	@Override
	public void setPosition(final float pX, final float pY) {
		final float dX = mX - pX;
		final float dY = mY - pY;
		mX = pX;
		mY = pY;
		mX2 -= dX;
		mY2 -= dY;
	}

	public void setPosition(final float pX1, final float pY1, final float pX2, final float pY2) {
		mX = pX1;
		mY = pY1;
		mX2 = pX2;
		mY2 = pY2;
		updateVertexBuffer();
	}

	@Override
	public VertexBuffer getVertexBuffer() {
		return mLineVertexBuffer;
	}

	/**
	 * Empty here, so the vertex buffer never holds the end points; AndEngine's Line fills it with
	 * the second point relative to the first.
	 */
	@Override
	protected void onUpdateVertexBuffer() {
	}

	/** A line has no area. */
	public boolean contains(final float pX, final float pY) {
		return false;
	}
}
