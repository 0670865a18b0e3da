// Stand-in for the AndEngine GLES1 engine: shape with a width and height, no rendering.
package org.anddev.andengine.entity.shape;

import org.anddev.andengine.opengl.vertex.VertexBuffer;

public abstract class RectangularShape extends Shape {
	protected float mBaseWidth;
	protected float mBaseHeight;
	protected float mWidth;
	protected float mHeight;
	protected final VertexBuffer mVertexBuffer;

	/** Rotation and scale centres start at the middle. The vertex buffer is not filled here. */
	public RectangularShape(final float pX, final float pY, final float pWidth, final float pHeight, final VertexBuffer pVertexBuffer) {
		super(pX, pY);
		mBaseWidth = pWidth;
		mBaseHeight = pHeight;
		mWidth = pWidth;
		mHeight = pHeight;
		mVertexBuffer = pVertexBuffer;
		mRotationCenterX = pWidth * 0.5f;
		mRotationCenterY = pHeight * 0.5f;
		mScaleCenterX = mRotationCenterX;
		mScaleCenterY = mRotationCenterY;
	}

	@Override
	public VertexBuffer getVertexBuffer() {
		return mVertexBuffer;
	}

	public float getWidth() { return mWidth; }
	public float getHeight() { return mHeight; }
	public float getBaseWidth() { return mBaseWidth; }
	public float getBaseHeight() { return mBaseHeight; }
	public float getWidthScaled() { return mWidth * mScaleX; }
	public float getHeightScaled() { return mHeight * mScaleY; }

	public void setWidth(final float pWidth) {
		mWidth = pWidth;
		updateVertexBuffer();
	}

	public void setHeight(final float pHeight) {
		mHeight = pHeight;
		updateVertexBuffer();
	}

	public void setSize(final float pWidth, final float pHeight) {
		mWidth = pWidth;
		mHeight = pHeight;
		updateVertexBuffer();
	}

	public void setBaseSize() {
		setSize(mBaseWidth, mBaseHeight);
	}

	/** Scene point inside the (rotated, scaled) rectangle 0..width x 0..height. */
	public boolean contains(final float pX, final float pY) {
		final float[] local = convertSceneToLocalCoordinates(pX, pY);
		return local[0] >= 0 && local[0] <= mWidth && local[1] >= 0 && local[1] <= mHeight;
	}
}
