// Stand-in for the AndEngine GLES1 engine: particle initializer, no rendering.
package org.anddev.andengine.entity.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;

public class AccelerationInitializer extends BaseDoubleValueInitializer {
	public AccelerationInitializer(final float pMinAccelerationX, final float pMaxAccelerationX, final float pMinAccelerationY, final float pMaxAccelerationY) {
		super(pMinAccelerationX, pMaxAccelerationX, pMinAccelerationY, pMaxAccelerationY);
	}

	@Override
	protected void onInitializeParticle(final Particle pParticle, final float pAccelerationX, final float pAccelerationY) {
		pParticle.getPhysicsHandler().setAcceleration(pAccelerationX, pAccelerationY);
	}
}
