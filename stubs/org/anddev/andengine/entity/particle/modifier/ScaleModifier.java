// Stand-in for the AndEngine GLES1 engine: particle scale over a span of life, no rendering.
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;

public class ScaleModifier extends BaseSingleValueSpanModifier {
	public ScaleModifier(final float pFromScale, final float pToScale, final float pFromTime, final float pToTime) {
		super(pFromScale, pToScale, pFromTime, pToTime);
	}

	@Override
	protected void onSetInitialValue(final Particle pParticle, final float pScale) {
		pParticle.setScale(pScale);
	}

	@Override
	protected void onSetValue(final Particle pParticle, final float pScale) {
		pParticle.setScale(pScale);
	}
}
