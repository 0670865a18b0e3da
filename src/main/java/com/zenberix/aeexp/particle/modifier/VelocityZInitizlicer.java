/*
 * Gives each new particle that is a Particle3D a Z velocity from the constructor's range, set on
 * that particle's physics handler.
 */
package com.zenberix.aeexp.particle.modifier;

import com.zenberix.aeexp.particle.e3d.Particle3D;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.entity.particle.initializer.BaseSingleValueInitializer;

public class VelocityZInitizlicer extends BaseSingleValueInitializer {

    public VelocityZInitizlicer(final float mMinZ, final float pMaxZ) {
        super(mMinZ, pMaxZ);
    }

    @Override
    protected void onInitializeParticle(final Particle pParticle, final float pVelocityZ) {
        // Other particle types are skipped without error.
        if(pParticle instanceof Particle3D)
            ((Particle3D) pParticle).getPhysicsHandler().setVelocityZ(pVelocityZ);
    }
}
