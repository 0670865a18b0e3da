// Stand-in for the AndEngine GLES1 engine: particle initializer, no rendering.
package org.anddev.andengine.entity.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;

public class RotationInitializer extends BaseSingleValueInitializer {
	public RotationInitializer(final float pRotation) {
		this(pRotation, pRotation);
	}

	public RotationInitializer(final float pMinRotation, final float pMaxRotation) {
		super(pMinRotation, pMaxRotation);
	}

	@Override
	protected void onInitializeParticle(final Particle pParticle, final float pRotation) {
		pParticle.setRotation(pRotation);
	}
}
