/*
 * Extends the 2D physics handler with a Z axis. Each update first runs the 2D motion. Then, while
 * enabled, it adds Z acceleration times elapsed time to Z velocity, and Z velocity times elapsed
 * time to the entity's Z. The constructor rejects entities that do not implement IExtension3D,
 * which the cast in onUpdate relies on.
 */
package com.zenberix.aeexp.particle.physic;

import com.zenberix.aeexp.utils.IExtension3D;

import org.anddev.andengine.engine.handler.physics.PhysicsHandler;
import org.anddev.andengine.entity.IEntity;

/**
 * Manage the physic of 3D entities, the entity should record his 3D information using the {@link IExtension3D} interface.
 * 
 */
public class Physics3DHandler extends PhysicsHandler {

    protected float mAccelerationZ = 0;
    protected float mVelocityZ = 0;

    public Physics3DHandler(final IEntity pEntity) {
        super(pEntity);
        if (!(pEntity instanceof IExtension3D)) {
            throw new IllegalArgumentException(
                    "pEntity should be an instance of IExtension3D");
        }
    }

    public float getAccelerationZ() {
        return mAccelerationZ;
    }

    public void setAccelerationZ(float pAcceleration) {
        mAccelerationZ = pAcceleration;
    }

    public float getVelocityZ() {
        return mVelocityZ;
    }

    public void setVelocityZ(final float pVelocity) {
        mVelocityZ = pVelocity;
    }

    @Override
    protected void onUpdate(final float pSecondsElapsed, final IEntity pEntity) {
        super.onUpdate(pSecondsElapsed, pEntity);
        if (this.isEnabled()) {
            final IExtension3D mDummy3DEntity = (IExtension3D) pEntity;
            if (mAccelerationZ != 0) {
                // Velocity changes before position, so with acceleration 2, velocity 0 and 0.5 s
                // elapsed, velocity becomes 1 and Z grows by 0.5.
                this.mVelocityZ += mAccelerationZ * pSecondsElapsed;
            }
            if (mVelocityZ != 0) {
                mDummy3DEntity.setZ(mDummy3DEntity.getZ()
                        + (this.mVelocityZ * pSecondsElapsed));
            }
        }
    }

    @Override
    public void reset() {
        // Also clears the Z acceleration and velocity after the 2D state is reset.
        super.reset();
        mAccelerationZ = 0;
        mVelocityZ = 0;
    }
}
