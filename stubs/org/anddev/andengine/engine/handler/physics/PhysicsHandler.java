// Stand-in for the AndEngine GLES1 engine: moves an entity by velocity and acceleration, no rendering.
package org.anddev.andengine.engine.handler.physics;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;

/**
 * Implements IUpdateHandler directly, while AndEngine's PhysicsHandler extends
 * BaseEntityUpdateHandler. The enabled check, the velocity and rotation updates and the reset to
 * zero work as in AndEngine.
 */
public class PhysicsHandler implements IUpdateHandler {
	protected final IEntity mEntity;
	private boolean mEnabled = true;
	protected float mAccelerationX;
	protected float mAccelerationY;
	protected float mVelocityX;
	protected float mVelocityY;
	protected float mAngularVelocity;

	public PhysicsHandler(final IEntity pEntity) {
		mEntity = pEntity;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(final boolean pEnabled) {
		mEnabled = pEnabled;
	}

	public float getVelocityX() {
		return mVelocityX;
	}

	public float getVelocityY() {
		return mVelocityY;
	}

	public void setVelocityX(final float pVelocityX) {
		mVelocityX = pVelocityX;
	}

	public void setVelocityY(final float pVelocityY) {
		mVelocityY = pVelocityY;
	}

	public void setVelocity(final float pVelocityX, final float pVelocityY) {
		mVelocityX = pVelocityX;
		mVelocityY = pVelocityY;
	}

	public float getAccelerationX() {
		return mAccelerationX;
	}

	public float getAccelerationY() {
		return mAccelerationY;
	}

	public void setAcceleration(final float pAccelerationX, final float pAccelerationY) {
		mAccelerationX = pAccelerationX;
		mAccelerationY = pAccelerationY;
	}

	public void accelerate(final float pAccelerationX, final float pAccelerationY) {
		mAccelerationX += pAccelerationX;
		mAccelerationY += pAccelerationY;
	}

	public float getAngularVelocity() {
		return mAngularVelocity;
	}

	public void setAngularVelocity(final float pAngularVelocity) {
		mAngularVelocity = pAngularVelocity;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		if (mEnabled) {
			onUpdate(pSecondsElapsed, mEntity);
		}
	}

	protected void onUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		mVelocityX += mAccelerationX * pSecondsElapsed;
		mVelocityY += mAccelerationY * pSecondsElapsed;
		if (mAngularVelocity != 0) {
			pEntity.setRotation(pEntity.getRotation() + mAngularVelocity * pSecondsElapsed);
		}
		if (mVelocityX != 0 || mVelocityY != 0) {
			pEntity.setPosition(pEntity.getX() + mVelocityX * pSecondsElapsed, pEntity.getY() + mVelocityY * pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
		mAccelerationX = 0;
		mAccelerationY = 0;
		mVelocityX = 0;
		mVelocityY = 0;
		mAngularVelocity = 0;
	}
}
