// Stand-in for the AndEngine GLES1 engine: one particle (sprite with life time and physics), no rendering.
package org.anddev.andengine.entity.particle;

import org.anddev.andengine.engine.handler.physics.PhysicsHandler;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

/** Moves by its own physics handler; dies when its death time (if set) is reached. */
public class Particle extends Sprite {
	private final PhysicsHandler mPhysicsHandler = new PhysicsHandler(this);
	private float mLifeTime;
	private float mDeathTime = -1;
	private boolean mDead;

	public Particle(final float pX, final float pY, final TextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
	}

	public Particle(final float pX, final float pY, final TextureRegion pTextureRegion, final RectangleVertexBuffer pRectangleVertexBuffer) {
		super(pX, pY, pTextureRegion, pRectangleVertexBuffer);
	}

	public PhysicsHandler getPhysicsHandler() {
		return mPhysicsHandler;
	}

	public float getLifeTime() { return mLifeTime; }
	public float getDeathTime() { return mDeathTime; }
	public void setDeathTime(final float pDeathTime) { mDeathTime = pDeathTime; }
	public boolean isDead() { return mDead; }
	public void setDead(final boolean pDead) { mDead = pDead; }

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		if (!mDead) {
			mLifeTime += pSecondsElapsed;
			mPhysicsHandler.onUpdate(pSecondsElapsed);
			super.onManagedUpdate(pSecondsElapsed);
			if (mDeathTime >= 0 && mLifeTime >= mDeathTime) {
				setDead(true);
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
		mPhysicsHandler.reset();
		mDead = false;
		mDeathTime = -1;
		mLifeTime = 0;
	}
}
