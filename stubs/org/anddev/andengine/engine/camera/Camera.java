// Stand-in for the AndEngine GLES1 engine: camera rectangle, centre and rotation, no rendering.
package org.anddev.andengine.engine.camera;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.handler.IUpdateHandler;

public class Camera implements IUpdateHandler {
	protected float mMinX;
	protected float mMaxX;
	protected float mMinY;
	protected float mMaxY;
	protected float mRotation;
	private float mNearZ = -1.0f;
	private float mFarZ = 1.0f;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		mMinX = pX;
		mMaxX = pX + pWidth;
		mMinY = pY;
		mMaxY = pY + pHeight;
	}

	public float getMinX() {
		return mMinX;
	}

	public float getMaxX() {
		return mMaxX;
	}

	public float getMinY() {
		return mMinY;
	}

	public float getMaxY() {
		return mMaxY;
	}

	/** Unzoomed width. */
	public float getWidthRaw() {
		return mMaxX - mMinX;
	}

	/** Unzoomed height. */
	public float getHeightRaw() {
		return mMaxY - mMinY;
	}

	public float getWidth() {
		return getWidthRaw();
	}

	public float getHeight() {
		return getHeightRaw();
	}

	public float getCenterX() {
		return (mMinX + mMaxX) * 0.5f;
	}

	public float getCenterY() {
		return (mMinY + mMaxY) * 0.5f;
	}

	public void setCenter(final float pCenterX, final float pCenterY) {
		final float dX = pCenterX - getCenterX();
		final float dY = pCenterY - getCenterY();
		mMinX += dX;
		mMaxX += dX;
		mMinY += dY;
		mMaxY += dY;
	}

	public void offsetCenter(final float pX, final float pY) {
		setCenter(getCenterX() + pX, getCenterY() + pY);
	}

	public float getRotation() {
		return mRotation;
	}

	public void setRotation(final float pRotation) {
		mRotation = pRotation;
	}

	public float getNearZClippingPlane() {
		return mNearZ;
	}

	public void setNearZClippingPlane(final float pNearZ) {
		mNearZ = pNearZ;
	}

	public float getFarZClippingPlane() {
		return mFarZ;
	}

	public void setFarZClippingPlane(final float pFarZ) {
		mFarZ = pFarZ;
	}

	/**
	 * Converts a point on the render surface (pixels, surface size given) to scene coordinates: the surface spans the
	 * visible camera rectangle (getMinX..getMinX+getWidth), and a camera rotation is applied about the camera centre
	 * (the project mirrors the result through the centre itself when the camera is rotated by +-90 degrees).
	 */
	public float[] convertSurfaceToSceneCoordinates(final float pSurfaceX, final float pSurfaceY, final float pSurfaceWidth, final float pSurfaceHeight) {
		final float relX = pSurfaceWidth > 0 ? pSurfaceX / pSurfaceWidth : 0;
		final float relY = pSurfaceHeight > 0 ? pSurfaceY / pSurfaceHeight : 0;
		float x = getMinX() + relX * getWidth();
		float y = getMinY() + relY * getHeight();
		if (mRotation != 0) {
			final double radians = Math.toRadians(mRotation);
			final float cos = (float) Math.cos(radians);
			final float sin = (float) Math.sin(radians);
			final float dX = x - getCenterX();
			final float dY = y - getCenterY();
			x = getCenterX() + dX * cos - dY * sin;
			y = getCenterY() + dX * sin + dY * cos;
		}
		return new float[] { x, y };
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
	}

	@Override
	public void reset() {
	}

	public void onApplySceneMatrix(final GL10 pGL) {
	}

	public void onApplySceneBackgroundMatrix(final GL10 pGL) {
	}

	public void onApplyCameraSceneMatrix(final GL10 pGL) {
	}
}
