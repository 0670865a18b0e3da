// Stand-in for the AndEngine GLES1 engine: emits at random points of a rectangle around its centre, no rendering.
package org.anddev.andengine.entity.particle.emitter;

import org.anddev.andengine.util.MathUtils;

public class RectangleParticleEmitter extends BaseParticleEmitter {
	protected float mWidth;
	protected float mHeight;

	public RectangleParticleEmitter(final float pCenterX, final float pCenterY, final float pWidth, final float pHeight) {
		super(pCenterX, pCenterY);
		mWidth = pWidth;
		mHeight = pHeight;
	}

	public void getPositionOffset(final float[] pOffset) {
		pOffset[0] = mCenterX - mWidth * 0.5f + MathUtils.RANDOM.nextFloat() * mWidth;
		pOffset[1] = mCenterY - mHeight * 0.5f + MathUtils.RANDOM.nextFloat() * mHeight;
	}
}
