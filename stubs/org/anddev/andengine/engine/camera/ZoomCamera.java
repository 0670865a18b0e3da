// Stand-in for the AndEngine GLES1 engine: camera with a zoom factor about its centre, no rendering.
package org.anddev.andengine.engine.camera;

public class ZoomCamera extends BoundCamera {
	protected float mZoomFactor = 1.0f;

	public ZoomCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public float getZoomFactor() {
		return mZoomFactor;
	}

	/**
	 * Only stores the factor, unlike AndEngine, whose ZoomCamera also keeps the camera inside its
	 * bounds when bounds are enabled.
	 */
	public void setZoomFactor(final float pZoomFactor) {
		mZoomFactor = pZoomFactor;
	}

	@Override
	public float getWidth() {
		return getWidthRaw() / mZoomFactor;
	}

	@Override
	public float getHeight() {
		return getHeightRaw() / mZoomFactor;
	}

	@Override
	public float getMinX() {
		return getCenterX() - getWidth() * 0.5f;
	}

	@Override
	public float getMaxX() {
		return getCenterX() + getWidth() * 0.5f;
	}

	@Override
	public float getMinY() {
		return getCenterY() - getHeight() * 0.5f;
	}

	@Override
	public float getMaxY() {
		return getCenterY() + getHeight() * 0.5f;
	}
}
