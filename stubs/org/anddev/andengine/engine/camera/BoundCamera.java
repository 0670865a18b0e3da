// Stand-in for the AndEngine GLES1 engine: camera with stored bounds, no rendering.
package org.anddev.andengine.engine.camera;

public class BoundCamera extends Camera {
	protected boolean mBoundsEnabled;
	protected float mBoundsMinX;
	protected float mBoundsMaxX;
	protected float mBoundsMinY;
	protected float mBoundsMaxY;

	public BoundCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public BoundCamera(final float pX, final float pY, final float pWidth, final float pHeight, final float pBoundMinX, final float pBoundMaxX, final float pBoundMinY, final float pBoundMaxY) {
		super(pX, pY, pWidth, pHeight);
		mBoundsMinX = pBoundMinX;
		mBoundsMaxX = pBoundMaxX;
		mBoundsMinY = pBoundMinY;
		mBoundsMaxY = pBoundMaxY;
		mBoundsEnabled = true;
	}

	public boolean isBoundsEnabled() {
		return mBoundsEnabled;
	}

	public void setBoundsEnabled(final boolean pBoundsEnabled) {
		mBoundsEnabled = pBoundsEnabled;
	}

	/** Note the argument order: min X, max X, min Y, max Y. */
	public void setBounds(final float pBoundMinX, final float pBoundMaxX, final float pBoundMinY, final float pBoundMaxY) {
		mBoundsMinX = pBoundMinX;
		mBoundsMaxX = pBoundMaxX;
		mBoundsMinY = pBoundMinY;
		mBoundsMaxY = pBoundMaxY;
	}

	public float getBoundsMinX() {
		return mBoundsMinX;
	}

	public float getBoundsMaxX() {
		return mBoundsMaxX;
	}

	public float getBoundsMinY() {
		return mBoundsMinY;
	}

	public float getBoundsMaxY() {
		return mBoundsMaxY;
	}

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		super.setCenter(pCenterX, pCenterY);
		if (mBoundsEnabled) {
			// When the bounds are narrower than the visible width, this stub lines the left edge
			// up with the minimum bound, whereas the library centres the camera on the middle of
			// the bounds; height is handled the same way.
			float dX = 0;
			float dY = 0;
			if (getMinX() < mBoundsMinX) {
				dX = mBoundsMinX - getMinX();
			} else if (getMinX() + getWidth() > mBoundsMaxX) {
				dX = mBoundsMaxX - (getMinX() + getWidth());
			}
			if (getMinY() < mBoundsMinY) {
				dY = mBoundsMinY - getMinY();
			} else if (getMinY() + getHeight() > mBoundsMaxY) {
				dY = mBoundsMaxY - (getMinY() + getHeight());
			}
			if (dX != 0 || dY != 0) {
				super.setCenter(getCenterX() + dX, getCenterY() + dY);
			}
		}
	}
}
