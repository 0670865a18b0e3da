// Stand-in for the AndEngine GLES1 engine: plain colour background, no rendering.
package org.anddev.andengine.entity.scene.background;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;

public class ColorBackground implements IBackground {
	private float mRed;
	private float mGreen;
	private float mBlue;
	private float mAlpha = 1;

	public ColorBackground(final float pRed, final float pGreen, final float pBlue) {
		mRed = pRed;
		mGreen = pGreen;
		mBlue = pBlue;
	}

	public float getRed() { return mRed; }
	public float getGreen() { return mGreen; }
	public float getBlue() { return mBlue; }
	public float getAlpha() { return mAlpha; }

	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		mRed = pRed;
		mGreen = pGreen;
		mBlue = pBlue;
	}

	public void setAlpha(final float pAlpha) {
		mAlpha = pAlpha;
	}

	public void onUpdate(final float pSecondsElapsed) {
	}

	public void reset() {
	}

	/**
	 * The colour is never used in this stub; AndEngine's ColorBackground clears the screen to it
	 * here.
	 */
	public void onDraw(final GL10 pGL, final Camera pCamera) {
	}
}
