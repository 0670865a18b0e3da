// Stand-in for the AndEngine GLES1 engine: emitter with a centre, no rendering.
package org.anddev.andengine.entity.particle.emitter;

public abstract class BaseParticleEmitter implements IParticleEmitter {
	protected float mCenterX;
	protected float mCenterY;

	public BaseParticleEmitter(final float pCenterX, final float pCenterY) {
		mCenterX = pCenterX;
		mCenterY = pCenterY;
	}

	public float getCenterX() { return mCenterX; }
	public float getCenterY() { return mCenterY; }

	public void setCenter(final float pCenterX, final float pCenterY) {
		mCenterX = pCenterX;
		mCenterY = pCenterY;
	}
}
