// Stand-in for the AndEngine GLES1 engine: particle initializer, no rendering.
package org.anddev.andengine.entity.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;

public class ScaleInitializer extends BaseSingleValueInitializer {
	public ScaleInitializer(final float pScale) {
		this(pScale, pScale);
	}

	public ScaleInitializer(final float pMinScale, final float pMaxScale) {
		super(pMinScale, pMaxScale);
	}

	@Override
	protected void onInitializeParticle(final Particle pParticle, final float pScale) {
		pParticle.setScale(pScale);
	}
}
