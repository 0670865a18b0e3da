// Stand-in for the AndEngine GLES1 engine: initializer with one random value, no rendering.
package org.anddev.andengine.entity.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.util.MathUtils;

public abstract class BaseSingleValueInitializer implements IParticleInitializer {
	protected float mMinValue;
	protected float mMaxValue;

	public BaseSingleValueInitializer(final float pMinValue, final float pMaxValue) {
		mMinValue = pMinValue;
		mMaxValue = pMaxValue;
	}

	public void onInitializeParticle(final Particle pParticle) {
		onInitializeParticle(pParticle, MathUtils.random(mMinValue, mMaxValue));
	}

	protected abstract void onInitializeParticle(Particle pParticle, float pValue);
}
